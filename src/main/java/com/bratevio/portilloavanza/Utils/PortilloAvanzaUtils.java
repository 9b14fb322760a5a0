/*
 * Static helpers used across the app: modal OK dialogs, dp-to-pixel conversion and bitmap scaling,
 * a timestamp for SOAP requests, a SOAP call to the configured endpoint, saved language and theme
 * preferences, and a read of all stored alerts from the local database. The helpers hold no state
 * of their own. Language and theme persist in two separate SharedPreferences files, which the set
 * methods write and the get and load methods read back.
 */
package com.bratevio.portilloavanza.Utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.widget.TextView;

import com.bratevio.portilloavanza.BuildConfig;
import com.bratevio.portilloavanza.Entities.Alerta;
import com.bratevio.portilloavanza.MainActivity;
import com.bratevio.portilloavanza.R;
import com.bratevio.portilloavanza.Utils.db.PortilloDatabaseHelper;
import com.bratevio.portilloavanza.WS.HttpTransportSE;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;

public class PortilloAvanzaUtils {

    /**
     * Called after the user presses OK in the dialogs below.
     */
    public interface OnDialogAceptCallback{
        void onDialogAcept();
    }

    public static void alert(int title, int message, Context context){
        alert(title, message, context, null);
    }

    /**
     * The dialog is non-cancelable, so only OK closes it; OK cancels the dialog, then runs the
     * listener if one was given. Any exception while building or showing it is printed and
     * swallowed.
     */
    public static void alert(int title, int message, Context context, OnDialogAceptCallback listener) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title).setMessage(message).setCancelable(false).setNegativeButton("OK", (dialog, id) -> {
                dialog.cancel();
                if(listener!=null){
                    listener.onDialogAcept();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as alert, but after show() the message view gets LinkMovementMethod so links in the
     * message can be tapped; the lookup comes after show() because the dialog's views are created
     * when it is shown.
     */
    public static void alertURL(int title, int message, Context context, OnDialogAceptCallback listener) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title).setMessage(message).setCancelable(false).setNegativeButton("OK", (dialog, id) -> {
                dialog.cancel();
                if(listener!=null){
                    listener.onDialogAcept();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();

            // make the links in the message clickable
            TextView textView = alert.findViewById(android.R.id.message);
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts using the display density and truncates, e.g. 50dp at density 2.625 gives 131.25,
     * returned as 131.
     */
    public static int dpToPx(int valor, Context context){
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valor, context.getResources().getDisplayMetrics());
    }

    /**
     * Formats the current time in the device's default time zone as year-month-day, a literal T,
     * then hours, minutes and seconds, with no zone offset; each call builds a new formatter.
     */
    public static String generateTimestamp(){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        return sdf.format(new Date());
    }

    /**
     * Returns the saved language code, or ES when none is saved or the context is null.
     */
    public static String getIdioma(Context context) {
        String idioma = "ES";
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences("tussam", Context.MODE_PRIVATE);
            idioma = prefs.getString("idioma", "ES");
        }
        return idioma;
    }

    /**
     * Indexes 1, 2 and 3 store ES, EN and FR; any other index leaves the saved value unchanged.
     */
    public static void setIdioma(int index, Context context) {
        String idioma = "";
        if (index == 1) {
            idioma = "ES";
        } else if (index == 2) {
            idioma = "EN";
        } else if (index == 3) {
            idioma = "FR";
        }
        if (!idioma.equals("")) {
            SharedPreferences.Editor editor = context.getSharedPreferences("tussam", Context.MODE_PRIVATE).edit();
            editor.putString("idioma", idioma);
            editor.apply();
        }
    }

    public static void loadIdioma(Context context) {
        String idioma = getIdioma(context);
        if (!idioma.equals("")) {
            Resources res = context.getResources();
            // Change locale settings in the app.
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            // The Locale constructor lowercases the code, so ES becomes the language es.
            conf.locale = new Locale(idioma);
            res.updateConfiguration(conf, dm);
        }
    }
    /**
     * Stores the theme index only when positive; getTema defaults to 1, and loadTema knows 1 to 4.
     */
    public static void setTema(int index,Context context) {
        if (index > 0) {
            SharedPreferences.Editor editor = context.getSharedPreferences("malaga", Context.MODE_PRIVATE).edit();
            editor.putInt("tema", index);
            editor.apply();
        }
    }

    public static int getTema(Context context) {
        int tema = 1;
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences("malaga", Context.MODE_PRIVATE);
            tema = prefs.getInt("tema", 1);
        }
        return tema;
    }

    /**
     * setTheme takes effect only if called before the activity builds its views; an index outside
     * 1 to 4 keeps the current theme.
     */
    public static void loadTema(MainActivity activity, Context context){
        int tema = getTema(context);
        if(tema==1) {
            activity.setTheme(R.style.DefaultTheme);
        }else if(tema==2){
            activity.setTheme(R.style.YellowTheme);
        }else  if(tema==3) {
            activity.setTheme(R.style.VioletTheme);
        }else if(tema==4){
            activity.setTheme(R.style.GreenTheme);
        }
    }

    /**
     * Scales so the longer side equals maxImageSize with the aspect ratio kept, e.g. a 40×80 image
     * with a maximum of 55 gets the ratio 55/80 = 0.6875 and becomes 28×55, as 27.5 rounds to 28;
     * smaller images are scaled up the same way.
     */
    public static Bitmap scaleImage(Resources r, int idImage, float maxImageSize) {
        Bitmap b = BitmapFactory.decodeResource(r, idImage);
        float ratio = Math.min(
                maxImageSize / b.getWidth(),
                maxImageSize / b.getHeight());
        int width = Math.round(ratio * b.getWidth());
        int height = Math.round(ratio * b.getHeight());
        return Bitmap.createScaledBitmap(b, width,height, true);
    }

    /**
     * Passes the prepared Request text and the action to the transport's call with a SOAP 1.1
     * envelope, BuildConfig.SOAP_URL and the given timeout, then returns the envelope's response
     * as a SoapObject. On any exception it logs the message and the transport's request dump and
     * returns null.
     */
    public static SoapObject llamarWS(String SOAP_ACTION, String Request, int timeOut) {
        final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

        HttpTransportSE transporte = new HttpTransportSE(BuildConfig.SOAP_URL, timeOut);
        transporte.debug = true;

        try {
            transporte.setXmlVersionTag("<?xml version=\"1.0\" encoding= \"UTF-8\"?>");
            transporte.call(SOAP_ACTION, envelope, Request);
            return (SoapObject) envelope.getResponse();
        } catch (Exception e) {
            Log.d("respuesta ws", "respuesta ws error " + e.getMessage());
            Log.d("respuesta ws", "entrada " + transporte.requestDump);

            e.printStackTrace();
        }
        return null;

    }

    /**
     * Stretches to exactly width × height without keeping the aspect ratio: 100×50 resized to
     * 40×40 scales x by 0.4 and y by 0.8. The drawable must be a BitmapDrawable.
     */
    public static Drawable resizeDrawable(Drawable image, int width, int height) {
        Bitmap b = ((BitmapDrawable)image).getBitmap();

        int bitmapWidth = b.getWidth();
        int bitmapHeight = b.getHeight();

        // Create a matrix that scales the bitmap to the requested width and height
        Matrix matrix = new Matrix();
        matrix.postScale(((float) width) / bitmapWidth, ((float) height) / bitmapHeight);

        // Create a new bitmap and convert it to a format understood by the ImageView
        Bitmap scaledBitmap = Bitmap.createBitmap(b, 0, 0, bitmapWidth, bitmapHeight, matrix, true);
        return new BitmapDrawable(scaledBitmap);
    }

    /**
     * Returns every stored alert, or an empty list when the query throws SQLException, so the
     * returned list is never null.
     */
    public static ArrayList<Alerta> getAlertas(Context context){
        PortilloDatabaseHelper databaseHelper = PortilloDatabaseHelper.getInstance(context);
        ArrayList<Alerta> alertas = new ArrayList<>();
        try {
            alertas.addAll(databaseHelper.getAlertasDao().queryForAll());
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return alertas;
    }

}
