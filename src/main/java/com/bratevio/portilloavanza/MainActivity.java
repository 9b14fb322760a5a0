/*
 * Hosts the app's screens in one fragment container (flContent), starting on HomePortillo, and
 * serves as the state holder that fragments read and write through its getters and setters. The
 * flag datosPortillo picks which of two parallel data sets (Portillo or Marbella lines, stops,
 * nearby stops and route names) the unqualified accessors touch, so callers must set the flag
 * before using them. onCreate applies language and theme, turns the toolbar logo into a home
 * button, asks for location permission, creates the notification channel and subscribes once to a
 * messaging topic. The options menu enables its onboarding item from a one-time remote fetch whose
 * outcome is cached in the application object.
 */
package com.bratevio.portilloavanza;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bratevio.portilloavanza.Entities.Aviso;
import com.bratevio.portilloavanza.Entities.Linea;
import com.bratevio.portilloavanza.Entities.Parada;
import com.bratevio.portilloavanza.Entities.Trayecto;
import com.bratevio.portilloavanza.Entities.Zona;
import com.bratevio.portilloavanza.Home.HomePortillo;
import com.bratevio.portilloavanza.Utils.PortilloAvanzaUtils;
import com.bratevio.portilloavanza.WS.OnBoardingREST;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements Serializable
{
	/**
	 * Request code sent with the location permission request; the value 0 is what identifies that
	 * request in the permission result.
	 */
	private static final int MY_PERMISSIONS_REQUEST_LOCATION  = 0;

	/**
	 * Channel ID registered by createNotificationChannel; notifications posted to this ID on API
	 * 26+ use the channel's name and importance.
	 */
	public static final String CHANNEL_ID = "1";

	public static final String CHANNEL_NAME = "Common";
	public static final String CHANNEL_DESCRIPTION = "Common";
	/**
	 * The two user IDs returned by getUsuario; setLineasDescargadas sorts lines by the matching
	 * integers 1 and 2.
	 */
	private static final String USUARIO_PORTILLO = "1";
	private static final String USUARIO_MARBELLA = "2";

	public static String getUsuarioMarbella()
	{
		return USUARIO_MARBELLA;
	}

	public static String getUsuarioPortillo()
	{
		return USUARIO_PORTILLO;
	}

	/**
	 * Selects the data set: true routes getUsuario, getLineasDescargadas, getParadas,
	 * getParadasCercanas and getNombresTrayectos (and their setters) to the Portillo fields, false
	 * to the Marbella ones. Defaults to false.
	 */
	private boolean datosPortillo;
	private boolean localizaBus;
	private PortilloAvanzaApplication aplicacion;
	/**
	 * Filled together by setLineasDescargadas or separately by their own setters; null until one
	 * of them runs.
	 */
	private ArrayList<Linea> lineasDescargadasPortillo;
	private ArrayList<Linea> lineasDescargadasMarbella;
	private ArrayList<Zona> zonasDescargadas;
	private ArrayList<Parada> paradasCercanasPortillo;
	private ArrayList<Parada> paradasPortillo;
	private ArrayList<Parada> paradasCercanasMarbella;
	private ArrayList<Parada> paradasMarbella;
	private ArrayList<Aviso> listaAvisos;
	/**
	 * Time of the last notice sync; null means never synced, which avisos30MinOld treats as stale.
	 */
	private Date lastSyncDateAvisos;

	private ArrayList<Trayecto> nombresTrayectosPortillo;
	private ArrayList<Trayecto> nombresTrayectosMarbella;

	private Trayecto trayectoseleccionada;
	private boolean filtrado;

	private Zona zonaseleccionada;

	/**
	 * Marked transient because the activity implements Serializable and these Android objects are
	 * not serializable.
	 */
	private transient ProgressDialog progressDialog;

	private transient FirebaseAnalytics mFirebaseAnalytics;

	public FirebaseAnalytics getFirebase()
	{
		return mFirebaseAnalytics;
	}

	/**
	 * Converts a dp value to pixels.
	 *
	 * @param context context used to read the display metrics
	 * @param dp value in dp
	 * @return value in pixels
	 */
	public static int dipToPixels(Context context, float dp)
	{
		// The float result is truncated by the int cast, e.g. 12 dp at density 2.625 gives 31.5
		// and returns 31.
		Resources r = context.getResources();
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
			r.getDisplayMetrics());
		return (int) px;
	}

	/**
	 * Finds the view Toolbar creates for its logo by searching the toolbar's descendants for the
	 * logo's content description; returns null when nothing matches.
	 */
	private static View getToolbarLogoIcon(Toolbar toolbar)
	{
		//check if contentDescription previously was set
		boolean noContentDescription = TextUtils.isEmpty(toolbar.getLogoDescription());
		// When the toolbar had no logo description, a placeholder text is set so the logo view can be
		// found by a content-description search, and it is cleared again before returning.
		String contentDescription = String.valueOf(!noContentDescription ? toolbar.getLogoDescription() : "logoContentDescription");
		toolbar.setLogoDescription(contentDescription);
		ArrayList<View> potentialViews = new ArrayList<View>();
		//find the view based on it's content description, set programatically or with android:contentDescription
		toolbar.findViewsWithText(potentialViews,contentDescription,View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		//Nav icon is always instantiated at this point because calling setLogoDescription ensures its existance
		View logoIcon = null;
		if(potentialViews.size() > 0)
		{
			logoIcon = potentialViews.get(0);
		}
		//Clear content description if not previously present
		if(noContentDescription)
			toolbar.setLogoDescription(null);
		return logoIcon;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fetched first, so getFirebase returns a non-null instance once onCreate has run.
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		// Language and theme are applied before setContentView so the layout is inflated with
		// them.
		PortilloAvanzaUtils.loadIdioma(getBaseContext());
		PortilloAvanzaUtils.loadTema(this,getBaseContext());
		setContentView(R.layout.main);

		Toolbar toolbar = findViewById(R.id.toolbar);
		// The logo must be set before getToolbarLogoIcon, otherwise there is no logo view to find.
		toolbar.setLogo(R.drawable.logo);


		// The application object holds the onboarding flags read and written in
		// onCreateOptionsMenu.
		aplicacion = (PortilloAvanzaApplication) getApplication();

		View logo = getToolbarLogoIcon(toolbar);
		logo.setContentDescription(getString(R.string.app_name));
		// 12 dp of vertical padding, e.g. 36 px at density 3.
		logo.setPadding(0, dipToPixels(this, 12), 0, dipToPixels(this, 12));
		// Acts as a home button: popping with a null name and POP_BACK_STACK_INCLUSIVE removes
		// every back-stack entry before a fresh HomePortillo replaces the content.
		logo.setOnClickListener
			(
				v ->
				{
					FragmentManager fragmentManager = this.getSupportFragmentManager();
					fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
					FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					fragmentTransaction.replace(R.id.flContent, new HomePortillo())
						.commit();
				}
			);


		// Empty title so only the logo shows; set before setSupportActionBar hands the toolbar to
		// the action bar.
		toolbar.setTitle("");

		setSupportActionBar(toolbar);


		// Crea y muestra el fragment Home
		HomePortillo fragment = new HomePortillo();
		// The first screen is not added to the back stack, so Back from it leaves the activity.
		// This runs on every onCreate, including recreation after a settings change.
		FragmentManager fragmentManager = this.getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.flContent, fragment).commit();


		// Only asks when fine location is not yet granted.
		checkPermissions();

		createNotificationChannel();

		// The "malaga" preferences keep a flag so the topic subscription is requested once per
		// install. The flag is written right after the subscribe call is issued, without waiting
		// for its outcome.
		SharedPreferences pre = this.getSharedPreferences("malaga", Context.MODE_PRIVATE);
		boolean subscribedToTopic = pre.getBoolean("subscribedToTopic", false);

		if (!subscribedToTopic)
		{
			FirebaseMessaging.getInstance().subscribeToTopic("MALAGA");
			SharedPreferences.Editor editor = this.getSharedPreferences("malaga", Context.MODE_PRIVATE).edit();
			editor.putBoolean("subscribedToTopic", true);
			editor.apply();
		}
	}


	private void createNotificationChannel()
	{
		// Create the NotificationChannel, but only on API 26+ because
		// the NotificationChannel class is new and not in the support library
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// Creating a channel whose ID already exists does not create a second one, so running
			// this on each onCreate is harmless.
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);
			channel.setDescription(CHANNEL_DESCRIPTION);

			// Register the channel with the system; you can't change the importance
			// or other notification behaviors after this
			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}
	}


	/**
	 * The selected route, filter flag and selected zone are plain holders that let fragments share
	 * choices through this activity.
	 */
	public Trayecto getTrayectoseleccionada() {
		return trayectoseleccionada;
	}

	public void setTrayectoseleccionada(Trayecto trayectoseleccionada) {
		this.trayectoseleccionada = trayectoseleccionada;
	}

	public boolean getFiltrado() {
		return this.filtrado;
	}

	public void setFiltrado(boolean filtrado) {
		this.filtrado = filtrado;
	}

	public Zona getZonaSeleccionada() {
		return zonaseleccionada;
	}

	public void setZonaSeleccionada(Zona zonaseleccionada) {
		this.zonaseleccionada = zonaseleccionada;
	}

	private void checkPermissions(){
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},MY_PERMISSIONS_REQUEST_LOCATION);
		}
	}

	/**
	 * Infla la barra de Menú, se añaden items si estuviera disponible
	 *
	 * @param menu Menú
	 * @return true si todo fué bien
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);

		// Only the first menu creation fetches the remote messages. Every callback outcome sets
		// onBoardingsDescargados, so a failed fetch is not retried and later menus take the else
		// branch with the cached enableMenuOnBoarding. The onboarding item is addressed by its
		// position, index 1 in the inflated menu.
		if(!aplicacion.onBoardingsDescargados)
			OnBoardingREST.getMensajesEmergentes
			(
			new OnBoardingREST.OnGetMensajesEmergentesCallback()
			{

				@Override
				public void onGetMensajesEmergentes(JSONObject result)
				{
					// Menu changes are posted through runOnUiThread so they happen on the UI
					// thread whichever thread delivers the callback.
					aplicacion.onBoardingsDescargados = true;

					runOnUiThread
						(
						() ->
						{

							// A non-null JSON result enables the onboarding item; a null result
							// disables it, the same as a connection or server error.
							if(result != null)
							{
								aplicacion.enableMenuOnBoarding = true;
								menu.getItem(1).setEnabled(true);
							}
							else
							{
								aplicacion.enableMenuOnBoarding = false;
								menu.getItem(1).setEnabled(false);
							}
						}
						);

				}

				@Override
				public void onGetMensajesEmergentesErrorConexion()
				{
					aplicacion.onBoardingsDescargados = true;
					aplicacion.enableMenuOnBoarding = false;
					runOnUiThread
						(
							() ->
							{
								menu.getItem(1).setEnabled(false);
							}
						);
				}

				@Override
				public void onGetMensajesEmergentesError(int codigo)
				{
					aplicacion.onBoardingsDescargados = true;
					aplicacion.enableMenuOnBoarding = false;
					runOnUiThread
						(
							() ->
							{
								menu.getItem(1).setEnabled(false);
							}
						);
				}
			}
			);
		else
		{
			// Reuses the cached result when the menu is inflated again, for example after the
			// activity is recreated.
			menu.getItem(1).setEnabled(aplicacion.enableMenuOnBoarding);
		}

		return true;
	}

	/**
	 * Controla la acción seleccionada del Menú
	 *
	 * @param item item seleccionado
	 * @return si operación se realizó con éxito
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int id = item.getItemId();
		// Settings opens the dialog; onboarding starts the OnBoarding activity with extra
		// "ajustes" set to "si". Both cases still return the value of super.onOptionsItemSelected.
		if (id == R.id.action_settings) {
			// Abre la ventana settings
			showDialogSettings();
		}
		else if(id == R.id.action_onboarding)
		{
			Intent i = new Intent(getBaseContext(), com.bratevio.portilloavanza.OnBoarding.class);
			i.putExtra("ajustes","si");
			startActivity(i);
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * When borraSuperiores is set, the top back-stack entry is popped before the replacement. When
	 * addToBackStack is set, the new fragment is pushed under tag so Back returns to the previous
	 * one. Any exception, for example a commit after the state was saved, is only printed.
	 */
	public void transitionToFragment(final Fragment fragment, final String tag, boolean addToBackStack,boolean borraSuperiores) {
		try{
			final FragmentManager fragmentManager = this.getSupportFragmentManager();
			if(borraSuperiores){
				// popBackStack is asynchronous, but it is queued before the new transaction, so
				// the top entry is removed first.
				fragmentManager.popBackStack();
			}
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			if(addToBackStack){
				fragmentTransaction.replace(R.id.flContent, fragment).addToBackStack(tag).commit();
			}else{
				fragmentTransaction.replace(R.id.flContent, fragment).commit();
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}

	}

	/**
	 * Shows an indeterminate dialog that Back cannot dismiss. Each call overwrites the field, so
	 * an earlier dialog still showing can no longer be reached by hideProgress.
	 */
	public void showProgress(String message) {
		progressDialog = ProgressDialog.show(MainActivity.this,
			"",
			message,
			true);
		progressDialog.setCancelable(false);
	}

	/**
	 * Can be called when no dialog was ever shown, since a null or already hidden dialog is
	 * skipped.
	 */
	public void hideProgress() {
		try{
			if(progressDialog!=null&&progressDialog.isShowing()){
				progressDialog.dismiss();
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}

	}

	/**
	 * Builds the settings dialog with the app version and the language and theme spinners. Any
	 * failure, such as a missing package info or view, is printed and no dialog appears.
	 */
	private void showDialogSettings() {
		try{
			LayoutInflater layoutInflaterAndroid = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			Objects.requireNonNull(layoutInflaterAndroid);
			View mView = layoutInflaterAndroid.inflate(R.layout.dialog_settings, findViewById(R.id.layout_root));
			String version = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;

			TextView versionText = mView.findViewById(R.id.version);
			versionText.setText("v "+version);

			setUpSpinnerIdioma(mView);
			setUpSpinnerTema(mView);
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setView(mView).setCancelable(true);

			final AlertDialog alertD = alertDialogBuilder.create();
			alertD.show();

			// The button row restarts the activity: this instance finishes and a new MainActivity
			// starts, so onCreate reapplies the language and theme picked in the spinners.
			LinearLayout linearLayout = alertD.findViewById(R.id.buttondialog);
			linearLayout.setOnClickListener(view ->
			{
				Intent intent = new Intent(MainActivity.this, MainActivity.class);
				finish();
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				alertD.dismiss();
			});
		}catch(Exception ex){
			ex.printStackTrace();
		}

	}

	private void setUpSpinnerIdioma(View view) {
		Spinner spinner = view.findViewById(R.id.spinner_idioma);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.paises, android.R.layout.simple_dropdown_item_1line);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				// Setting the adapter fires onItemSelected once with position 0, so position 0 is
				// ignored and works as a placeholder; any other index is passed to setIdioma.
				if (i != 0) {
					PortilloAvanzaUtils.setIdioma(i,getBaseContext());
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});
	}

	private void setUpSpinnerTema(View view){
		Spinner spinner = view.findViewById(R.id.spinner_tema);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.temas, android.R.layout.simple_dropdown_item_1line);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				// Same rule as the language spinner: position 0 is skipped and other indexes go to
				// setTema.
				if (i != 0) {
					PortilloAvanzaUtils.setTema(i,getBaseContext());
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});
	}

	/**
	 * Same conversion as dipToPixels using this activity's resources, truncated the same way.
	 */
	public int resize(int size) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, getResources().getDisplayMetrics());
	}

	/**
	 * Genera el icono de una línea con un tamaño dado
	 *
	 * @param texto      Texto dentro del icono
	 * @param txtColor   Color del texto
	 * @param bckgrndCol Color de fondo
	 * @param size       Tamaño deseado en píxeles
	 * @param tipoletra  Tipo de letra
	 * @return Un View (TextView) con el icono
	 */
	public TextView generarIconoLinea(String texto, String txtColor, String bckgrndCol, int size, String tipoletra) {
		// matches compares the whole string, so only the literal text "null" is replaced by dark
		// gray; a Java null here throws a NullPointerException.
		if (bckgrndCol.matches("null")) {
			bckgrndCol = "#111111";
		}
		TextView myCircularButton = new TextView(this);
		// The view is size-2 pixels square with 2 px side margins, e.g. size 40 gives a 38x38 view
		// taking 42 px of width.
		LinearLayout.LayoutParams myLayoutParams = new LinearLayout.LayoutParams(
			size - 2, size - 2);
		myLayoutParams.setMargins(2, 0, 2, 0);
		myCircularButton.setLayoutParams(myLayoutParams);

		myCircularButton.setGravity(Gravity.CENTER);

		// parseColor sits outside the try, so an invalid text color throws to the caller, while an
		// invalid background color only leaves the view without a background.
		myCircularButton.setTextColor(Color.parseColor(txtColor));
		myCircularButton.setText(texto);
		// The text is set in pixels at size/2.1, e.g. size 40 gives about 19.05 px, with one line
		// at most.
		myCircularButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, size / 2.1f);
		myCircularButton.setMaxLines(1);

		try {
			// A ShapeDrawable without a shape fills its bounds as a rectangle in the paint color.
			ShapeDrawable shape = new ShapeDrawable();
			shape.getPaint().setColor(Color.parseColor(bckgrndCol));
			myCircularButton.setBackground(shape);

		} catch (Exception ex) {
			ex.printStackTrace();
		}


		return (myCircularButton);
	}

	public boolean isDatosPortillo() {
		return datosPortillo;
	}

	public void setDatosPortillo(boolean datosPortillo) {
		this.datosPortillo = datosPortillo;
	}

	/**
	 * Returns "1" or "2" following the data-set flag.
	 */
	public String getUsuario() {
		return isDatosPortillo() ? USUARIO_PORTILLO : USUARIO_MARBELLA;
	}

	public ArrayList<Zona> getZonasDescargadas() {
		return zonasDescargadas;
	}

	public void setZonasDescargadas(ArrayList<Zona> zonasDescargadas) {
		this.zonasDescargadas = zonasDescargadas;
	}

	public ArrayList<Linea> getLineasDescargadas() {
		// Returns null for a side whose lines have not been set yet.
		return isDatosPortillo() ? lineasDescargadasPortillo : lineasDescargadasMarbella;
	}


	public ArrayList<Linea> getLineasDescargadasPortillo() {
		return lineasDescargadasPortillo;
	}

	public ArrayList<Linea> getLineasDescargadasMarbella() {
		return lineasDescargadasMarbella;
	}

	/**
	 * Replaces both lists on each call and splits by the line's user number: 1 goes to Portillo, 2
	 * to Marbella, and any other value is dropped. A null argument throws.
	 */
	public void setLineasDescargadas(ArrayList<Linea> lineasDescargadas) {

		lineasDescargadasPortillo = new ArrayList<>();
		lineasDescargadasMarbella = new ArrayList<>();

		for(Linea linea:lineasDescargadas)
		{
			if(linea.getUsuario() == 1)
				lineasDescargadasPortillo.add(linea);
			else if(linea.getUsuario() == 2)
				lineasDescargadasMarbella.add(linea);
		}


	}

	public ArrayList<Parada> getParadas() {
		return isDatosPortillo() ? paradasPortillo : paradasMarbella;
	}

	/**
	 * Writes only the side chosen by datosPortillo at call time, so the flag must be set to the
	 * intended data set first.
	 */
	public void setParadas(ArrayList<Parada> paradas) {
		if (isDatosPortillo()) {
			this.paradasPortillo = paradas;
		} else {
			this.paradasMarbella = paradas;
		}
	}

	public ArrayList<Parada> getParadasCercanas() {
		return isDatosPortillo() ? paradasCercanasPortillo : paradasCercanasMarbella;
	}

	public void setParadasCercanas(ArrayList<Parada> paradasCercanas) {
		if (isDatosPortillo()) {
			this.paradasCercanasPortillo = paradasCercanas;
		} else {
			this.paradasCercanasMarbella = paradasCercanas;
		}
	}

	public ArrayList<Trayecto> getNombresTrayectos() {
		return isDatosPortillo() ? nombresTrayectosPortillo : nombresTrayectosMarbella;
	}

	public void setNombresTrayectos(ArrayList<Trayecto> nombresTrayectos) {
		if (isDatosPortillo()) {
			this.nombresTrayectosPortillo = nombresTrayectos;
		} else {
			this.nombresTrayectosMarbella = nombresTrayectos;
		}
	}

	/**
	 * Looks the Maps app up by package name; a NameNotFoundException means it is not installed and
	 * gives false.
	 */
	public boolean isGoogleMapsInstalled() {
		try {
			getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public void setLineasDescargadasMarbella(ArrayList<Linea> lineasDescargadasMarbella)
	{
		this.lineasDescargadasMarbella = lineasDescargadasMarbella;
	}

	public void setLineasDescargadasPortillo(ArrayList<Linea> lineasDescargadasPortillo)
	{
		this.lineasDescargadasPortillo = lineasDescargadasPortillo;
	}

	/**
	 * Scans the Marbella lines comparing IDs with equals; returns false while that list has not
	 * been loaded.
	 */
	public boolean esLineaMarbella(String idLinea)
	{
		if(lineasDescargadasMarbella != null)
		{
			for(Linea linea:lineasDescargadasMarbella)
			{
				if(linea.getIdLinea().equals(idLinea))
					return true;
			}
		}

		return false;
	}

	public boolean getLocalizaBus()
	{
		return localizaBus;
	}

	public void setLocalizaBus(boolean localizaBus)
	{
		this.localizaBus = localizaBus;
	}

	//Devuelve un color según el valor del sentido
	public int getColorTrayecto(int sentido) {
//        COLOR IDA = 5daa39
//        COLOR VUELTA = 2f5ea8

		if(sentido == -1)
			return Color.parseColor("#2f5ea8");
		else
			return Color.parseColor("#5daa39");

	}

	/**
	 * The bus icons are rebuilt on each call at 25x30 dp, e.g. 75x90 px at density 3.
	 */
	public Drawable getBusIda(){
		return PortilloAvanzaUtils.resizeDrawable(getResources().getDrawable(R.drawable.bus_ida),resize(25),resize(30));
	}

	public Drawable getBusVuelta(){
		return PortilloAvanzaUtils.resizeDrawable(getResources().getDrawable(R.drawable.bus_vuelta),resize(25),resize(30));
	}

	/**
	 * Stop markers are decoded and scaled on each call to 30 dp, e.g. 90 px at density 3.
	 */
	public Bitmap getParadaSiguienteIda(){
		return PortilloAvanzaUtils.scaleImage(getResources(), R.drawable.parada_ida, PortilloAvanzaUtils.dpToPx(30,MainActivity.this));
	}

	public Bitmap getParadaSiguienteVuelta(){
		return PortilloAvanzaUtils.scaleImage(getResources(), R.drawable.parada_vuelta, PortilloAvanzaUtils.dpToPx(30,MainActivity.this));
	}

	/**
	 * The elapsed minutes are truncated by integer division, and only more than 30 counts as
	 * stale: 30 min 59 s gives 30 and false, 31 min gives true. A sync time in the future gives a
	 * negative value and false.
	 */
	public boolean avisos30MinOld()
	{
		if(lastSyncDateAvisos == null)
			return true;

		Date now = new Date();
		long difference = now.getTime() - lastSyncDateAvisos.getTime();

		int diferences = (int) (difference/60000);
		return diferences > 30;
	}

	/**
	 * Callers set this after refreshing the notices so avisos30MinOld measures from that moment.
	 */
	public void setLastSyncDateAvisos(Date date)
	{
		this.lastSyncDateAvisos = date;
	}

	public ArrayList<Aviso> getListaAvisos()
	{
		return listaAvisos;
	}

	public void setListaAvisos(ArrayList<Aviso> listaAvisos)
	{
		this.listaAvisos = listaAvisos;
	}
}
