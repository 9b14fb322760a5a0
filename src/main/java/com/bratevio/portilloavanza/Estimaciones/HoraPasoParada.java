/*
 * Shows the theoretical pass times of one line at one stop in a list. The stop, together with
 * either a Linea and a Trayecto or a bare line id, arrives as fragment arguments from one of the
 * two newInstance methods. onCreateView works out the line id and makes sure MainActivity holds
 * the route names, fetching them once with NombreTrayectoREST if they are missing. It then calls
 * getHorasPasoTeoricas, which asks HorasPasoREST for the times and fills the list through
 * EstimacionAdapter on the UI thread. Connection and server errors hide the progress indicator and
 * show an alert.
 */
package com.bratevio.portilloavanza.Estimaciones;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bratevio.portilloavanza.Entities.Estimacion;
import com.bratevio.portilloavanza.Entities.Linea;
import com.bratevio.portilloavanza.Entities.Parada;
import com.bratevio.portilloavanza.Entities.Trayecto;
import com.bratevio.portilloavanza.Entities.adapters.EstimacionAdapter;
import com.bratevio.portilloavanza.MainActivity;
import com.bratevio.portilloavanza.R;
import com.bratevio.portilloavanza.Utils.PortilloAvanzaUtils;
import com.bratevio.portilloavanza.WS.HorasPasoREST;
import com.bratevio.portilloavanza.WS.NombreTrayectoREST;

import java.util.ArrayList;
import java.util.Objects;

public class HoraPasoParada extends Fragment {
	public static final String TAG = "EstimatesHoursFragment";

	//Argumentos para el fragmeto
	private static final String ARGUMENT_TAG_LINEA = "ARGUMENT_TAG_LINEA";
	private static final String ARGUMENT_TAG_PARADA = "ARGUMENT_TAG_PARADA";
	private static final String ARGUMENT_TAG_TRAYECTO = "ARGUMENT_TAG_TRAYECTO";
	/**
	 * The second newInstance uses this key for a bare line id, in place of ARGUMENT_TAG_LINEA.
	 */
	private static final String ARGUMENT_TAG_LINEA_STR = "ARGUMENT_TAG_LINEA_STR";

	//Listview
	private ListView listhoras;
	private EstimacionAdapter adapter;

	//Actividad contenedora
	private MainActivity activity;

	/**
	 * onCreateView sets this from the arguments, and getHorasPasoTeoricas then replaces it with
	 * the route the activity has selected.
	 */
	public Trayecto selectedTrayecto;
	/**
	 * Stays null unless a non-null Trayecto came in the arguments, and is passed to HorasPasoREST
	 * as it stands.
	 */
	public String trayecto_nombre;

	private Linea selectedLinea;
	private Parada selectedParada;

    /**
	 * Creador de instancia por si queremos llamar al fragmento desde otra
	 * ventana y queremos definir parada seleccionada y línea seleccionada
	 *
	 * @param selectedLinea línea seleccionada
	 * @param selectedParada parada seleccionada
	 * @param trayecto trayecto seleccionado
	 * */
	public static HoraPasoParada newInstance(Linea selectedLinea,
											 Parada selectedParada, Trayecto trayecto) {
		// Storing arguments under these three keys sends onCreateView down its first branch.
		HoraPasoParada fragment = new HoraPasoParada();
		Bundle args = new Bundle();
		args.putSerializable(ARGUMENT_TAG_LINEA, selectedLinea);
		args.putSerializable(ARGUMENT_TAG_PARADA, selectedParada);
		args.putSerializable(ARGUMENT_TAG_TRAYECTO, trayecto);
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Creador de instancia por si queremos llamar al fragmento desde otra
	 * ventana y queremos definir parada seleccionada y línea seleccionada
	 *
	 * @param selectedParada parada seleccionada
	 * @param selectedLinea identificador de la línea seleccionada
	 * */
	public static HoraPasoParada newInstance(Parada selectedParada,
											 String selectedLinea) {
		// No Trayecto is stored here, so onCreateView reads null for it and trayecto_nombre stays
		// null.
		HoraPasoParada fragment = new HoraPasoParada();
		Bundle args = new Bundle();
		args.putSerializable(ARGUMENT_TAG_LINEA_STR, selectedLinea);
		args.putSerializable(ARGUMENT_TAG_PARADA, selectedParada);
		fragment.setArguments(args);

		return fragment;
	}

	public HoraPasoParada() {
		super();

		// Aseguramos que el menu se muestra
		setHasOptionsMenu(true);
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        activity = (MainActivity) getActivity();
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflamos la vista desde el layout xml
		View rootView = inflater.inflate(R.layout.horas_paso, container, false);
        // Stays null when the arguments hold the stop but neither line key, and is then passed on
        // as null.
        String id_linea = null;

        // Without a stop argument the view is returned empty and no request is made.
        if ((getArguments() != null)
                && getArguments().containsKey(ARGUMENT_TAG_PARADA)) {
            // Si se han referenciado la linea y el trayecto por argumento
            if ((getArguments().containsKey(ARGUMENT_TAG_LINEA))
                    && (getArguments().containsKey(ARGUMENT_TAG_TRAYECTO))) {
                this.selectedTrayecto = (Trayecto) getArguments().getSerializable(ARGUMENT_TAG_TRAYECTO);
                if (this.selectedTrayecto != null) {
                    this.trayecto_nombre = this.selectedTrayecto.getNombre();
                }
                this.selectedLinea = (Linea) getArguments().getSerializable(
                        ARGUMENT_TAG_LINEA);
                // A Linea key that holds null fails here with NullPointerException, before any
                // request starts.
                Objects.requireNonNull(this.selectedLinea);
                id_linea = this.selectedLinea.getIdLinea();
            } else if (getArguments()
                    .containsKey(ARGUMENT_TAG_LINEA_STR)) {
                id_linea = (String) getArguments()
                        .getSerializable(ARGUMENT_TAG_LINEA_STR);

                this.selectedTrayecto = (Trayecto) getArguments().getSerializable(
                        ARGUMENT_TAG_TRAYECTO);
                if (this.selectedTrayecto != null) {
                    this.trayecto_nombre = this.selectedTrayecto.getNombre();
                }
            }
            this.selectedParada = (Parada) getArguments().getSerializable(
                    ARGUMENT_TAG_PARADA);

            // Configuramos el textview con el nombre de la parada
            final TextView nombreparada = rootView
                    .findViewById(R.id.nombreparada);
            // Throws if the stop argument holds null.
            nombreparada.setText(this.selectedParada.getNombre());

            this.listhoras = rootView.findViewById(R.id.listhoras);

            // This copy is needed because id_linea is assigned in several branches. That makes it
            // not effectively final, so the anonymous callback cannot capture it.
            final String finalId_linea = id_linea;
            // Route names are cached in the activity. Only the first visit fetches them, and later
            // visits go straight to the times request.
            if (activity.getNombresTrayectos() == null) {

				NombreTrayectoREST.getNombreTrayecto(this.activity, new NombreTrayectoREST.OnGetNombreTrayectoCallback() {
					@Override
					public void onGetNombreTrayecto(ArrayList<Trayecto> list) {

						// The list is stored before the times request because getHorasPasoTeoricas
						// reads it back from the activity.
						activity.setNombresTrayectos(list);

						getHorasPasoTeoricas(finalId_linea);

					}

					@Override
					public void onGetNombreTrayectoErrorConexion() {
						activity.hideProgress();
						PortilloAvanzaUtils.alert(R.string.error,
								R.string.imposibleConectar, activity, () -> {

								});
					}

					@Override
					public void onGetNombreTrayectoError(int responseCode) {
						activity.hideProgress();
						PortilloAvanzaUtils.alertURL(R.string.aviso,
								R.string.imposibleConectarHorariosRest, activity, null);
					}
				});

            } else {
				getHorasPasoTeoricas(id_linea);
			}
        }
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reports this screen to Firebase Analytics each time the fragment comes to the front.
		configureFirebase();
	}

	/**
	 * Método webservice que obtiene los horarios de paso teóricos
	 * @param id_linea identificador de la línea seleccionada
	 */
	public void getHorasPasoTeoricas(String id_linea){

		// Replaces the route from the arguments with the activity's current selection.
		// trayecto_nombre is not updated here and still comes from the arguments.
		this.selectedTrayecto = activity.getTrayectoseleccionada();
		HorasPasoREST.getHorasPaso(activity.getFiltrado(), this.trayecto_nombre, this.selectedTrayecto, id_linea, String.valueOf(this.selectedParada.getId()), activity.getNombresTrayectos(), new HorasPasoREST.OnGetHorasPasoCallback() {
			@Override
			public void onGetHorasPaso(ArrayList<Estimacion> data) {
				// activity was captured in onCreate. runOnUiThread posts the work to the main
				// thread, where the list may be changed.
				if (activity != null) {
					activity.runOnUiThread(() -> {
						activity.hideProgress();
						// Each response builds a new adapter, which replaces the whole list.
						adapter = new EstimacionAdapter(activity,
								R.layout.row_view_horaspaso, data,
								1);
						listhoras.setAdapter(adapter);

					});
				}
			}

			@Override
			public void onGetHorasPasoErrorConexion() {
				if (activity != null) {
					activity.runOnUiThread(() -> {
						activity.hideProgress();
						PortilloAvanzaUtils.alert(R.string.error,
								R.string.imposibleConectar, activity, () -> {

								});
					});
				}
			}

			@Override
			public void onGetHorasPasoError(int responseCode) {

				if (activity != null) {
					activity.runOnUiThread(() -> {
						activity.hideProgress();
						PortilloAvanzaUtils.alertURL(R.string.aviso,
								R.string.imposibleConectarHorariosRest, activity, null);
					});
				}
			}
		});
	}

	private void configureFirebase(){
		activity.getFirebase().setCurrentScreen(activity,"HorasPaso",null);
	}

}
