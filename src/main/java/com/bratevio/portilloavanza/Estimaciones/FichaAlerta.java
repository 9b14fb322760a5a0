/*
 * Edits one Alerta passed in through the fragment arguments. The view shows its stop name and
 * offers a spinner for one of its lines, a seek bar for the advance in minutes and a time picker
 * for the start time, and each widget writes straight back into selectedAlerta. Before the form is
 * set up, limpiarAlertasBBDD deletes every alert that PortilloAvanzaUtils.getAlertas returns and
 * keeps the DAO in alertasDao. Pressing accept creates or updates the alert through that DAO,
 * starts AlertService as a foreground service and goes back.
 */
package com.bratevio.portilloavanza.Estimaciones;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bratevio.portilloavanza.Entities.Alerta;
import com.bratevio.portilloavanza.MainActivity;
import com.bratevio.portilloavanza.R;
import com.bratevio.portilloavanza.Utils.PortilloAvanzaUtils;
import com.bratevio.portilloavanza.Utils.TextViewPlus;
import com.bratevio.portilloavanza.Utils.alertas.AlertService;
import com.bratevio.portilloavanza.Utils.db.PortilloDatabaseHelper;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * The alert being edited lives in selectedAlerta for the whole life of the view, and no field is
 * written to savedInstanceState, so a recreated fragment rebuilds its state from the arguments.
 */
public class FichaAlerta extends Fragment {

    public static final String TAG = "FichaAlertaFragment";
    /**
     * newInstance and onCreateView must use this same key, or the alert is not found when the view
     * is built.
     */
    public static final String ARGUMENT_TAG_ALERTA = "Alerta";

    private MainActivity activity;
    private View rootView;
    private Alerta selectedAlerta;
    /**
     * limpiarAlertasBBDD sets this and the accept button uses it, so it stays null if fetching the
     * DAO threw.
     */
    private Dao<Alerta,Integer> alertasDao;
    /**
     * Holds the time last shown in the field; the picker opens on it and each pick replaces it.
     */
    private Date selectedDate;

    /**
     * Stores the alert as a Serializable argument, and the framework restores arguments when it
     * recreates the fragment; onCreateView reads the alert back under ARGUMENT_TAG_ALERTA.
     */
    public static FichaAlerta newInstance(Alerta selectedAlerta) {
        FichaAlerta fragment = new FichaAlerta();
        Bundle args = new Bundle();
        args.putSerializable(ARGUMENT_TAG_ALERTA, selectedAlerta);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The host is cast to MainActivity, which setUpBtnAceptar needs for the theme check and to
        // go back; any other host fails here with ClassCastException.
        activity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //Inflamos la vista desde el layout xml
        rootView = inflater.inflate(R.layout.ficha_alerta, container, false);

        final Bundle args = getArguments();
        // A fragment created without newInstance has no arguments and fails here with
        // NullPointerException.
        Objects.requireNonNull(args);
        selectedAlerta = (Alerta) args.getSerializable(ARGUMENT_TAG_ALERTA);

        // Runs first because it assigns alertasDao, which the accept button needs later.
        limpiarAlertasBBDD();
        setUpNombreParada();
        setUpSpinnerLinea();
        setUpMinutos();
        setUpFechaDesde();
        setUpBtnAceptar();

        return rootView;

    }

    private void limpiarAlertasBBDD() {

        PortilloDatabaseHelper databaseHelper = PortilloDatabaseHelper.getInstance(getActivity());


        try{

            alertasDao = databaseHelper.getAlertasDao();

            List<Alerta> alertasList = PortilloAvanzaUtils.getAlertas(getContext());

            // Deletes each returned alert one by one. An SQLException stops the loop, leaves the
            // remaining alerts in place and only prints a stack trace.
            for(Alerta alerta : alertasList) {
                alertasDao.delete(alerta);
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void setUpNombreParada() {
        TextViewPlus nombreparada = rootView.findViewById(R.id.nombreparada);
        nombreparada.setText(selectedAlerta.getNombre_parada());
    }

    private void setUpSpinnerLinea() {
        List<String> correspondencias = new ArrayList<>();

        // Labels keep the order of getCorrespondenciasArray, so a spinner position is also an
        // index into that list. For lines "1" and "5" the spinner shows the linea string followed
        // by " 1" and " 5".
        for (int i=0; i<selectedAlerta.getCorrespondenciasArray().size(); i++) {
            correspondencias.add(this.getString(R.string.linea) + " " + selectedAlerta.getCorrespondenciasArray().get(i));
        }

        Spinner spinner_lineas = rootView.findViewById(R.id.spinner_linea);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(Objects.requireNonNull(getActivity()),
                R.layout.row_view_autocomplete, R.id.text_parada, correspondencias);
        spinner_lineas.setAdapter(adapter);
        // Starts on the alert's line; the first selection callback then keeps it.
        spinner_lineas.setSelection(Math.max(0, selectedAlerta.getCorrespondenciasArray().indexOf(selectedAlerta.getIdLinea())));
        spinner_lineas.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                // The line id is taken at the same index as the position; for lines "1" and "5",
                // position 1 stores "5" as the alert's line.
                String idLinea = selectedAlerta.getCorrespondenciasArray().get(pos);
                selectedAlerta.setIdLinea(idLinea);
            }
            public void onNothingSelected(AdapterView<?> parent) {
                // Falls back to the first line; with an empty list, get(0) throws
                // IndexOutOfBoundsException.
                selectedAlerta.setIdLinea(selectedAlerta.getCorrespondenciasArray().get(0));
            }
        });
    }

    private void setUpMinutos() {

        final SeekBar seekBar_minutos = rootView.findViewById(R.id.seekBar_minutos);
        final TextView edit_desde_minutos = rootView.findViewById(R.id.edit_desde_minutos);
        // The stored antelacion is applied before the listener is attached, and the text shows the
        // bar's progress after it.
        seekBar_minutos.setProgress(selectedAlerta.getAntelacion());
        edit_desde_minutos.setText("" + seekBar_minutos.getProgress());
        edit_desde_minutos.setTypeface(Typeface.createFromAsset(Objects.requireNonNull(getContext()).getAssets(),"fonts/CenturyGothic.ttf"));

        seekBar_minutos.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Keeps the advance at one minute or more. setProgress(1) calls this listener
                // again with 1, and both calls then read the bar's progress, so dragging to 0
                // shows 1 and stores an antelacion of 1.
                if (progress < 1) {
                    seekBar.setProgress(1);
                }
                edit_desde_minutos.setText("" + seekBar_minutos.getProgress());

                selectedAlerta.setAntelacion(seekBar_minutos.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });
    }

    private void setUpFechaDesde() {
        // The picker opens on the stored desde value, which the field shows too.
        selectedDate = new Date(selectedAlerta.getDesde());
        // Uses a 24-hour pattern, matching the picker's is24HourView flag of true, and formats in
        // the device's default time zone.
        final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        final EditText horaDesdeEditText = rootView.findViewById(R.id.edit_text_timepicker);
        horaDesdeEditText.setText(sdf.format(selectedAlerta.getDesde()));
        horaDesdeEditText.setTypeface(Typeface.createFromAsset(Objects.requireNonNull(getContext()).getAssets(),"fonts/CenturyGothic.ttf"));
        // Reads the hour and minute from selectedDate rather than from the field's text, so the
        // picker reopens on the last choice.
        horaDesdeEditText.setOnClickListener(v -> {
            final Calendar mcurrentTime = Calendar.getInstance();
            mcurrentTime.setTime(selectedDate);
            int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
            int minute = mcurrentTime.get(Calendar.MINUTE);
            TimePickerDialog mTimePicker;
            // The hour and minute change and the seconds and milliseconds are cleared; the day
            // stays as it was in selectedDate. Picking 08:30 gives that day at 08:30:00, and desde
            // stores that as epoch milliseconds.
            mTimePicker = new TimePickerDialog(getActivity(), (timePicker, hourOfDay, minuteOfHour) -> {
                mcurrentTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
                mcurrentTime.set(Calendar.MINUTE, minuteOfHour);
                mcurrentTime.set(Calendar.SECOND, 0);
                mcurrentTime.set(Calendar.MILLISECOND, 0);
                selectedDate = mcurrentTime.getTime();
                horaDesdeEditText.setText(sdf.format(selectedDate));
                selectedAlerta.setDesde(selectedDate.getTime());
            }, hour, minute, true);
            mTimePicker.show();
        });
    }

    private void setUpBtnAceptar() {
        Button aceptar = rootView.findViewById(R.id.btn_aceptar);

        // Only theme 1 changes the button colour, which isDatosPortillo selects; other themes keep
        // the background from the layout.
        if (PortilloAvanzaUtils.getTema(this.activity) == 1) {
            if (this.activity.isDatosPortillo()) {
                aceptar.setBackgroundColor(Color.parseColor("#DA291C"));
            } else {
                aceptar.setBackgroundColor(Color.parseColor("#0070C0"));
            }
        }

        aceptar.setOnClickListener(v -> {
            try {
                // An id of -1 marks an alert that is not yet stored, so it is inserted; any other
                // id updates the existing row.
                if (selectedAlerta.getId_alerta() != -1){
                    alertasDao.update(selectedAlerta);
                } else {
                    alertasDao.create(selectedAlerta);
                }
                // The service starts only after a successful write, and the screen closes after
                // that; on SQLException the user stays on the form.
                lanzarServicioAlertas(getActivity());
                activity.onBackPressed();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        });
    }

    private void lanzarServicioAlertas(Context context) {

        Intent servicioAlerta = new Intent(context, AlertService.class);
        // Sends 0 under the "stop service" key with the start request.
        servicioAlerta.putExtra("stop service", 0);
        // ContextCompat calls startForegroundService on API 26 and later and startService on
        // earlier versions.
        ContextCompat.startForegroundService(context, servicioAlerta);
    }
}
