/*
 * Builds the home screen: it inflates the layout, makes sure the bus lines are cached on
 * MainActivity, wires each menu button and fills the notice slider. Each module button calls
 * transitionToFragment on MainActivity or starts an external intent. Most buttons first call
 * setDatosPortillo(true), which later screens read to choose colours and filtering. Notices come
 * from the activity's cached list unless avisos30MinOld() says to download them again through
 * AvisosREST. Downloaded notices are stored back on the activity. onCreate must run before
 * onCreateView, because every handler and callback uses the activity captured there.
 */
package com.bratevio.portilloavanza.Home;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.daimajia.slider.library.SliderLayout;
import com.bratevio.portilloavanza.Entities.Aviso;
import com.bratevio.portilloavanza.Entities.Linea;
import com.bratevio.portilloavanza.Favoritos.ParadasFavoritas;
import com.bratevio.portilloavanza.InformacionLineas.SeleccionZona;
import com.bratevio.portilloavanza.MainActivity;
import com.bratevio.portilloavanza.ParadasCercanas.TabParadasCercanas;
import com.bratevio.portilloavanza.R;
import com.bratevio.portilloavanza.TiemposLlegada.BuscarParadaYSeleccionarLinea;
import com.bratevio.portilloavanza.Utils.Localizar;
import com.bratevio.portilloavanza.Utils.PortilloAvanzaUtils;
import com.bratevio.portilloavanza.Utils.TextSliderView;
import com.bratevio.portilloavanza.WS.AvisosREST;
import com.bratevio.portilloavanza.WS.LineasREST;

import java.util.ArrayList;
import java.util.Date;

public class HomePortillo extends Fragment{

	/*
	 * Nombre del TAG usado en la actividad
	 */
	private static final String TAG = "HomeMalaga";

	/**
	 * Taken from getActivity() in onCreate. All button handlers and REST callbacks go through it,
	 * and they check it for null before touching the UI.
	 */
	private MainActivity activity;

	/**
	 * Collects every slide added by parsearAvisos, including the "no notices" placeholder. It is
	 * recreated each time setUpSliderAvisos runs.
	 */
	private ArrayList<TextSliderView> array_slider;
	private SliderLayout sliderShow;

	private View rootView;

	public HomePortillo() {
		super();
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		activity = (MainActivity) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// rootView must be assigned before the setUp methods run, because each of them finds its
		// views inside it.
		rootView = inflater.inflate(R.layout.home_portillo, container, false);

		// The download is asynchronous, so the buttons are wired and usable before the lines
		// arrive.
		descargarLineas();

		setUpButtons();
		setUpSliderAvisos();

		return rootView;
	}

	@Override
	public void onResume(){
		super.onResume();
		// The screen is reported to analytics on every resume, not only when the view is first
		// created.
		configureFirebase();	
	}

	private void setUpButtons(){
		setUpTiemposLlegada();
		setUpFavoritos();
		setUpParadasCercanas();
		setUpInfoLineas();
		setUpCompraBilletes();
		setUpComoLlegar();
		setUpUrbanosMarbella();
	}

	private void setUpTiemposLlegada(){
		LinearLayout buttonTiemposLlegada = rootView.findViewById(R.id.btn_time_arrival);
		buttonTiemposLlegada.setOnClickListener(v -> {
			// This flag is what SeleccionLinea checks through isDatosPortillo to pick its header
			// colour and to filter lines by zone.
			activity.setDatosPortillo(true);

			BuscarParadaYSeleccionarLinea seleccionarParada = new BuscarParadaYSeleccionarLinea();
			activity.transitionToFragment(seleccionarParada,
					"TimeArrivalSearchStopFragment", true, false);

		});
	}

	private void setUpFavoritos(){
		LinearLayout buttonFavoritos = rootView.findViewById(R.id.btn_favourites_stops);
		buttonFavoritos.setOnClickListener(v -> {
			activity.setDatosPortillo(true);

			ParadasFavoritas favoritas = new ParadasFavoritas();

			activity.transitionToFragment(favoritas, "FavouritesTimeArrivalFragment", true, false);
		});
	}

	private void setUpParadasCercanas(){
		LinearLayout buttonParadasCercanas = rootView.findViewById(R.id.btn_near_stops);
		// A new Localizar is created on each tap. Navigation happens only in the success callback,
		// which passes the location into TabParadasCercanas.newInstance. The error code is ignored
		// and a generic alert is shown instead.
		buttonParadasCercanas.setOnClickListener(v -> new Localizar(getActivity(), new Localizar.OnLocationSuccess() {
			@Override
			public void onLocationSuccess(Location location) {
				activity.setDatosPortillo(true);

				TabParadasCercanas tabs = TabParadasCercanas.newInstance(location);

				activity.transitionToFragment(tabs, "NearStopsTabsFragment", true, false);
			}

			@Override
			public void OnLocationError(int error) {
				PortilloAvanzaUtils.alert(
						R.string.error,
						R.string.errorlocaliza, getContext());
			}
		}));
	}

	private void setUpInfoLineas(){
		LinearLayout buttonInfoLineas = rootView.findViewById(R.id.btn_information_routes);
		buttonInfoLineas.setOnClickListener(v -> {
			activity.setDatosPortillo(true);
			// Only this button also resets setLocalizaBus(false) before opening zone selection.
			activity.setLocalizaBus(false);

			SeleccionZona zonas = new SeleccionZona();
			activity.transitionToFragment(zonas, "InformationRoutesRegionsFragment", true, false);
		});
	}

	private void setUpCompraBilletes(){
		LinearLayout buttonCompraBilletes = rootView.findViewById(R.id.btn_compra_billetes);
		buttonCompraBilletes.setOnClickListener(v -> {
			activity.setDatosPortillo(true);
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://booking.example/web/index.php"));
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
		});
	}

	private void setUpComoLlegar(){
		LinearLayout buttonComoLlegar = rootView.findViewById(R.id.btn_como_llegar);
		buttonComoLlegar.setOnClickListener(v -> abrirGoogleMaps());
	}

	private void abrirGoogleMaps(){
		try{
			// When Maps is not installed the tap does nothing. setClassName pins the intent to the
			// Maps activity, and any exception from starting it is caught and printed.
			if(activity.isGoogleMapsInstalled()){
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://maps.google.com/maps?saddr= &daddr= &dirflg=r&view=text&t=m&lci=transit&z=14"));
				intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");


				activity.startActivity(intent);

			}

		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	private void setUpUrbanosMarbella(){
		LinearLayout buttonInfoMarbella = rootView.findViewById(R.id.btn_urbanos_marbella);
		buttonInfoMarbella.setOnClickListener(v -> {
			HomeMarbella homeMarbella = new HomeMarbella();
			// This button does not call setDatosPortillo. It uses the same back-stack tag as the
			// line information button.
			activity.transitionToFragment(homeMarbella, "InformationRoutesRegionsFragment", true, false);
		});
	}

	private void setUpSliderAvisos(){
		sliderShow = rootView.findViewById(R.id.slider);

		// Each slide stays for 6000 ms while auto-cycling is active.
		sliderShow.setDuration(6000);

		array_slider = new ArrayList<>();

		// When the activity reports that its notices are stale, they are downloaded again.
		// Otherwise the cached list is rendered without a network call. Both paths clear the
		// slider first, so slides from an earlier view never pile up.
		if(activity.avisos30MinOld()){
			descargarAvisos();
		}
		else{
			sliderShow.removeAllSliders();
			parsearAvisos(activity.getListaAvisos());
		}
	}

	/*
	 * Métodos para el funcionamiento de los avisos en el slider
	 */

	private void descargarAvisos(){    	
		sliderShow.removeAllSliders();
		// The callbacks may arrive off the UI thread, so each one posts its work with
		// runOnUiThread. On success, the sync date and the list are saved on the activity, so the
		// next setUpSliderAvisos within the freshness window reuses them.
		AvisosREST.getAvisos(new AvisosREST.OnGetAvisosCallback() {

			@Override
			public void onGetAvisos(ArrayList<Aviso> listaAvisos) {
				if(activity!=null){
					activity.runOnUiThread(() -> {
						activity.setLastSyncDateAvisos(new Date());
						activity.setListaAvisos(listaAvisos);
						parsearAvisos(listaAvisos);
					});
				}
			}

			@Override
			public void onGetAvisosError(int error) {
				if(activity!=null){
					activity.runOnUiThread(() -> {
						Log.d("descargarAvisos","onGetAvisosError "+error);
						// On any error, a single placeholder slide is shown and cycling stops,
						// because there is nothing to rotate.
						sliderShow.setVisibility(View.VISIBLE);
						sliderShow.addSlider(sinAvisos());
						sliderShow.stopAutoCycle();
					});
				}
			}

			@Override
			public void onGetAvisosErrorConexion() {
				if(activity!=null){
					activity.runOnUiThread(() -> {
						Log.d("descargarAvisos","onGetAvisosErrorConexion");
						sliderShow.setVisibility(View.VISIBLE);
						sliderShow.addSlider(sinAvisos());
						sliderShow.stopAutoCycle();
					});
				}
			}
		});
	}

	private void parsearAvisos(ArrayList<Aviso> listaAvisos){

		// Counts only the notices that pass isZonaMalaga. The count decides the cycling behaviour
		// after the loop.
		int numeroAvisos = 0;
		if(listaAvisos!=null) {
			for (int i = 0; i < listaAvisos.size(); i++) {
				Aviso aviso = listaAvisos.get(i);
				if (aviso.isZonaMalaga()) {
					numeroAvisos++;

					TextSliderView textSliderView = new TextSliderView(getContext());

					String url_imagen = aviso.getImagen();
					// An image is attached only when the notice gives a non-empty image string.
					// Otherwise the slide is text only.
					if(!url_imagen.equals("")){
						textSliderView.image(url_imagen);
					}

					String title;
					String description;
					// The English fields are used only when getIdioma returns "EN". Any other
					// value falls back to the Spanish fields.
					if (PortilloAvanzaUtils.getIdioma(getActivity()).equals("EN")) {
						title = aviso.getTitle_en();
						description = aviso.getText_en();
					} else {
						title = aviso.getTitle_es();
						description = aviso.getText_es();
					}

					// Trimming first removes leading and trailing line breaks; the inner CR and LF
					// characters then become spaces, so the text shows as one line. For example,
					// "Hola\r\nmundo\n" becomes "Hola  mundo".
					description = description.trim();
					description = description.replace("\r", " ");
					description = description.replace("\n", " ");

					textSliderView.description(description);
					textSliderView.setTitle(title);

					final String finalTitle = title;

					textSliderView.setOnSliderClickListener(v -> {
						if(!aviso.getUrl().equals("")){

							if(aviso.getUrl().contains("http://") || aviso.getUrl().contains("https://")){
								irEnlace(aviso.getUrl());
							}
							else{
								irEnlace("http://"+aviso.getUrl()+"/");
							}

							logFirebaseAvisos(finalTitle, aviso.getUrl());
						}

					});

					sliderShow.addSlider(textSliderView);
					array_slider.add(textSliderView);
				}
			}
		}


		// With zero matching notices a placeholder slide is shown. With exactly one, cycling stops
		// because there is nothing to rotate. With two or more, the slider keeps cycling every
		// 6000 ms.
		if(numeroAvisos==0){
			TextSliderView textSliderViewDefecto = sinAvisos();
			sliderShow.addSlider(textSliderViewDefecto);
			array_slider.add(textSliderViewDefecto);
			sliderShow.stopAutoCycle();
		}

		if(numeroAvisos==1){
			sliderShow.stopAutoCycle();
		}
	}

	private void irEnlace(String enlace){
		try{
			Intent myIntent = new Intent(Intent.ACTION_VIEW);
			myIntent.setData(Uri.parse(enlace));
			myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Failures to start the viewer, such as no app able to handle the URI, are caught and
			// printed.
			startActivity(myIntent);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	private TextSliderView sinAvisos(){
		TextSliderView textSliderView = new TextSliderView(getContext());

		// getResources needs the fragment to be attached, and an error callback can arrive after
		// it is detached. In that case the slide keeps an empty title and no description.
		if(this.isAdded()) {
			textSliderView.description(getResources().getString(R.string.noTuits));
		}
		textSliderView.setTitle("");
		return textSliderView;
	}

	/*
	 * Métodos para el funcionamiento de Firebase Analytics
	 */

	private void configureFirebase(){
		activity.getFirebase().setCurrentScreen(activity, "Portillo", null);
	}

	private void logFirebaseAvisos(String title, String url){

		Bundle bundle = new Bundle();
		bundle.putString("url", url);
		bundle.putString("titulo_aviso", title);

		// Records which notice was tapped, with its original URL before any prefixing.
		activity.getFirebase().logEvent("clickOnSlider", bundle);
	}

	/*
	 * Descarga de líneas
	 */

	private void descargarLineas(){
		// The lines are fetched only when either the Portillo cache or the Marbella cache is still
		// null. On both failure paths the spinner is hidden and no alert is shown.
		if(activity.getLineasDescargadasPortillo()==null || activity.getLineasDescargadasMarbella()==null){
			activity.showProgress(getString(R.string.cargando));
			LineasREST.getLineas(new LineasREST.OnGetLineasCallback() {
				@Override
				public void onGetLineas(ArrayList<Linea> lineas) {
					if(activity!=null){
						activity.runOnUiThread(() -> activity.hideProgress());
						activity.setLineasDescargadas(lineas);
					}
				}

				@Override
				public void onGetLineasErrorConexion() {
					if(activity!=null){
						activity.runOnUiThread(() -> activity.hideProgress());
					}
				}

				@Override
				public void onGetLineasError(int error) {
					if(activity!=null){
						activity.runOnUiThread(() -> activity.hideProgress());
					}
				}
			});
		}
	}

}
