/*
 * Holds in-memory flags shared with OnBoarding and wraps the "malaga" preferences file, which
 * stores the onboarding code and the last shown pop-up message id.
 */
package com.bratevio.portilloavanza;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.multidex.MultiDexApplication;

public class PortilloAvanzaApplication extends MultiDexApplication {

    //Variables de internet
    public boolean onBoardingsDescargados = false;
    /**
     * Not persisted, so both flags are false again after each process start.
     */
    public boolean enableMenuOnBoarding = false;

    public void onCreate() {
        super.onCreate();
    }

    public String getOnBoarding(){
        SharedPreferences myPrefs = getSharedPreferences("malaga", Context.MODE_PRIVATE);
        return myPrefs.getString("onboarding", "");
    }
    public void setOnBoarding(String codigo){
        SharedPreferences myPrefs = getSharedPreferences("malaga", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = myPrefs.edit();
        prefsEditor.putString("onboarding", codigo);
        // apply writes to disk in the background, but later reads see the new value at once.
        prefsEditor.apply();
    }

    public int getIdMensajeEmergente(){
        SharedPreferences myPrefs = getSharedPreferences("malaga", Context.MODE_PRIVATE);
        // 0 when no id has been saved.
        return myPrefs.getInt("idMensajeEmergente", 0);
    }
    public void setIdMensajeEmergente(int idMEnsaje){
        SharedPreferences myPrefs = getSharedPreferences("malaga", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = myPrefs.edit();
        prefsEditor.putInt("idMensajeEmergente", idMEnsaje);
        prefsEditor.apply();
    }
}
