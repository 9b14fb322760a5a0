/*
 * Shows a slideshow of up to three server-hosted images before the main screen, or goes straight
 * to MainActivity when there is nothing to show. onCreate finds the views and calls
 * descargarRutasImagenes, which shows a blocking progress dialog, wires the close icon and swipe
 * listener, and asks OnBoardingREST for the current pop-up message. The callback fills the static
 * lists rutas_imagenes and rutas_pdfs in step and starts a chain of TaskImage downloads, each
 * adding one ImageView to the flipper in index order. Swipes move between slides, and a tap opens
 * the link stored at the shown slide's index. The application object records whether the download
 * finished, whether the onboarding menu entry is enabled, and the last shown message id.
 */
package com.bratevio.portilloavanza;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bratevio.portilloavanza.Entities.MensajeEmergente;
import com.bratevio.portilloavanza.WS.OnBoardingREST;
import com.bratevio.portilloavanza.Widgets.CustomViewFlipper;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONObject;

public class OnBoarding extends AppCompatActivity {
    private com.bratevio.portilloavanza.PortilloAvanzaApplication aplicacion;
    private CustomViewFlipper flipper;
    /**
     * X position of the last ACTION_DOWN on the flipper, compared at ACTION_UP to tell a swipe
     * from a tap.
     */
    public float init_x;
    private ImageButton iconoCerrar;
    private transient FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Public so the static TaskImage can dismiss it through its weak reference to the activity.
     */
    public ProgressDialog progresDialog;

    /**
     * Static and read by TaskImage; entry i here pairs with entry i of rutas_pdfs, and each
     * slide's tag holds that i.
     */
    public static ArrayList<String> rutas_imagenes = new ArrayList();
    public static ArrayList<String> rutas_pdfs = new ArrayList();

    /**
     * Casts the context to Activity, so callers must pass an Activity; TaskImage uses it to leave
     * the slideshow.
     */
    public static void lanzarIntent(Context context) {
        context.startActivity(new Intent(context, MainActivity.class));
        ((Activity) context).finish();
    }

    /**
     * Null, empty and the literal text "null" all mean no link, so nothing opens.
     */
    public static void abrirPDF(Context context, String url) {
        if (url == null || url.equals("") || url.equals("null")) return;
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Needed because the touch listener passes the application context, which is not an
        // Activity.
        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(browserIntent);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.onboarding);
        this.aplicacion = (com.bratevio.portilloavanza.PortilloAvanzaApplication) getApplication();
        this.mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // These views must be found before descargarRutasImagenes, since cargarUI sets listeners
        // on both.
        this.flipper = this.findViewById(R.id.viewFlipper);
        this.iconoCerrar = findViewById(R.id.iconoCerrar);

        //Se pasa la variable false si se carga el onBoarding normal
        //Se pasa la variable true si se carga el onBoarding para ver el menú
        boolean verOnBoardingMenu = getIntent().getStringExtra("ajustes") != null;
        //Y se cargan las imagenes que procedan
        descargarRutasImagenes(verOnBoardingMenu);
    }

    protected void onResume() {
        super.onResume();
        this.mFirebaseAnalytics.setCurrentScreen(this, "TutorialPage", null);
    }

    private void mostrarProgressDialog(){
        System.out.println("MOSTRAR PROGRESS DIALOG GENERAL");
        // Indeterminate and not cancelable, so it stays up until the callback or the last
        // TaskImage dismisses it.
        this.progresDialog = ProgressDialog.show(this, "", getString(R.string.cargando), true);
        this.progresDialog.setCancelable(false);
    }

    private void quitarProgressDialog(){
        System.out.println("SE LLAMA A QUITAR PROGRESS DIALOG GENERAL");
        if(this.progresDialog != null){
            this.progresDialog.dismiss();
        }else{
            System.out.println("PROGRESS DIALOG GENERAL ES NULL");
        }
    }

    /**
     * Every outcome either starts MainActivity and finishes, or starts TaskImage at index 0 with
     * the dialog still showing.
     */
    private void descargarRutasImagenes(final boolean verOnBoardingMenu){
        mostrarProgressDialog();
        cargarUI();
        // The lists are static and outlive the activity, so without clearing, old entries would
        // shift every index and mismatch slides and links.
        OnBoarding.rutas_imagenes.clear();
        OnBoarding.rutas_pdfs.clear();
        OnBoardingREST.getMensajesEmergentes(new OnBoardingREST.OnGetMensajesEmergentesCallback() {
            @Override
            public void onGetMensajesEmergentes(JSONObject result) {
                try{
                    //Si no hay ningún mensaje emergente, se arranca la activity directamente
                    if(result == null){
                        // A null result means no message; the menu entry is disabled.
                        aplicacion.onBoardingsDescargados = true;
                        aplicacion.enableMenuOnBoarding = false;
                        //Se quita el progres dialog y se arranca el intent para que se vea la activity principal
                        quitarProgressDialog();
                        Intent i = new Intent(getBaseContext(), MainActivity.class);
                        startActivity(i);
                        finish();
                    }else{
                        aplicacion.onBoardingsDescargados = true;
                        aplicacion.enableMenuOnBoarding = true;
                        MensajeEmergente mensajeEmergente = new MensajeEmergente(result);
                        //Ruta base de las imágenes del mensaje, sin la parte de la API
                        String urlUploads = BuildConfig.SERVER_URL.replace("index.php/api/", "")
                                + "uploads/on_boardings/" + mensajeEmergente.getIdMensaje() + "/";
                        // Example: a SERVER_URL ending in "index.php/api/" and message id 7 give a
                        // base ending in "uploads/on_boardings/7/", to which each image name is
                        // appended.
                        String urlImagen;

                        // Opened from settings: the message is shown whatever id was stored
                        // before.
                        if(verOnBoardingMenu){
                            //Si se viene del menú, se vuelve a mostrar el mismo mensaje emergente, sea el que sea.
                            aplicacion.setIdMensajeEmergente(mensajeEmergente.getIdMensaje());

                            //SE AÑADEN LAS IMAGENES SI LAS TUVIERA
                            if(mensajeEmergente.getImagen1() != null && !mensajeEmergente.getImagen1().equals("null")) {
                                // The link is added even when null; abrirPDF ignores it on tap.
                                urlImagen = urlUploads+mensajeEmergente.getImagen1();
                                OnBoarding.rutas_imagenes.add(urlImagen);
                                OnBoarding.rutas_pdfs.add(mensajeEmergente.getUrl1());
                            }
                            if(mensajeEmergente.getImagen2() != null && !mensajeEmergente.getImagen2().equals("null")) {
                                urlImagen = urlUploads+mensajeEmergente.getImagen2();
                                OnBoarding.rutas_imagenes.add(urlImagen);
                                OnBoarding.rutas_pdfs.add(mensajeEmergente.getUrl2());
                            }
                            if(mensajeEmergente.getImagen3() != null && !mensajeEmergente.getImagen3().equals("null")) {
                                urlImagen = urlUploads+mensajeEmergente.getImagen3();
                                OnBoarding.rutas_imagenes.add(urlImagen);
                                OnBoarding.rutas_pdfs.add(mensajeEmergente.getUrl3());
                            }

                            if(OnBoarding.rutas_imagenes.size() == 0){
                                //Se arranca el intent para que se vea la activity principal
                                quitarProgressDialog();
                                Intent i = new Intent(getBaseContext(), MainActivity.class);
                                startActivity(i);
                                finish();
                            }else{
                                //Si si que tiene imágenes, se cargan
                                aplicacion.enableMenuOnBoarding = true;
                                // Clears the stored "onboarding" preference.
                                aplicacion.setOnBoarding("");
                                // Index 0 starts the chain; each task starts the next one.
                                new TaskImage(OnBoarding.this, 0).execute();
                            }
                        }else{
                            //Si NO viene del Menú, el comportamiento por defecto es el de siempre
                            //Se comprueba si el mensaje emergente obtenido es el mismo que el que ya se ha mostrado
                            if(mensajeEmergente.getIdMensaje() == aplicacion.getIdMensajeEmergente()){
                                //Si ya se habia guardado, se quita el progress dialog y se arranca el intent principal
                                quitarProgressDialog();
                                // Same id as the one stored, so the slideshow is skipped; the
                                // stored id is 0 when none was saved.
                                Intent i = new Intent(getBaseContext(), MainActivity.class);
                                startActivity(i);
                                finish();
                            }else{
                                //Si NO se habia guardado, se guarda en preferencias
                                aplicacion.setIdMensajeEmergente(mensajeEmergente.getIdMensaje());

                                //SE AÑADEN LAS IMAGENES SI LAS TUVIERA
                                if(mensajeEmergente.getImagen1() != null && !mensajeEmergente.getImagen1().equals("null")) {
                                    // The id was stored before this check, so a message with no
                                    // images or a failed download still counts as shown.
                                    urlImagen = urlUploads+mensajeEmergente.getImagen1();
                                    OnBoarding.rutas_imagenes.add(urlImagen);
                                    OnBoarding.rutas_pdfs.add(mensajeEmergente.getUrl1());
                                }
                                if(mensajeEmergente.getImagen2() != null && !mensajeEmergente.getImagen2().equals("null")) {
                                    urlImagen = urlUploads+mensajeEmergente.getImagen2();
                                    OnBoarding.rutas_imagenes.add(urlImagen);
                                    OnBoarding.rutas_pdfs.add(mensajeEmergente.getUrl2());
                                }
                                if(mensajeEmergente.getImagen3() != null && !mensajeEmergente.getImagen3().equals("null")) {
                                    urlImagen = urlUploads+mensajeEmergente.getImagen3();
                                    OnBoarding.rutas_imagenes.add(urlImagen);
                                    OnBoarding.rutas_pdfs.add(mensajeEmergente.getUrl3());
                                }

                                //Si el mensaje devuelto no tiene imagenes, se ocultan todas las entradas al menú OnBoarding
                                if(OnBoarding.rutas_imagenes.size() == 0){
                                    // No images: the menu entry is hidden as well.
                                    aplicacion.enableMenuOnBoarding = false;
                                    //Se arranca el intent para que se vea la activity principal
                                    quitarProgressDialog();
                                    Intent i = new Intent(getBaseContext(), MainActivity.class);
                                    startActivity(i);
                                    finish();
                                }else{
                                    //Si si que tiene imágenes, se cargan
                                    aplicacion.enableMenuOnBoarding = true;
                                    aplicacion.setOnBoarding("");
                                    new TaskImage(OnBoarding.this, 0).execute();
                                }
                            }
                        }
                    }
                }catch (Exception e){
                    // Any exception, such as one thrown while building MensajeEmergente from the
                    // JSON, falls back to the main screen with the menu disabled.
                    e.printStackTrace();
                    aplicacion.onBoardingsDescargados = true;
                    aplicacion.enableMenuOnBoarding = false;
                    //Se quita el progres dialog y se arranca el intent para que se vea la activity principal
                    quitarProgressDialog();
                    Intent i = new Intent(getBaseContext(), MainActivity.class);
                    startActivity(i);
                    finish();
                }
            }

            @Override
            public void onGetMensajesEmergentesError(int returnCode) {
                // Both error callbacks behave like a null result.
                aplicacion.onBoardingsDescargados = true;
                aplicacion.enableMenuOnBoarding = false;
                //Se quita el progres dialog y se arranca el intent para que se vea la activity principal
                quitarProgressDialog();
                Intent i = new Intent(getBaseContext(), MainActivity.class);
                startActivity(i);
                finish();
            }

            @Override
            public void onGetMensajesEmergentesErrorConexion() {
                aplicacion.onBoardingsDescargados = true;
                aplicacion.enableMenuOnBoarding = false;
                //Se quita el progres dialog y se arranca el intent para que se vea la activity principal
                quitarProgressDialog();
                Intent i = new Intent(getBaseContext(), MainActivity.class);
                startActivity(i);
                finish();
            }
        });
    }

    private void cargarUI(){
        // Closing skips any slides still downloading.
        this.iconoCerrar.setOnClickListener(view -> {
            startActivity(new Intent(getBaseContext(), MainActivity.class));
            finish();
        });

        this.flipper.setOnTouchListener(new ListenerTouchViewFlipper());
    }

    /**
     * Downloads the image at index cont, adds it as a slide and then starts a new task for cont+1,
     * so slides appear in list order and one download runs at a time.
     */
    private static class TaskImage extends AsyncTask<Void, Void, Void> {
        private Bitmap bmp;
        /**
         * Weak reference for checking whether the activity is alive; context is a strong reference
         * to the same object and is used for views and intents.
         */
        private final WeakReference<OnBoarding> activityReference;
        @SuppressLint("StaticFieldLeak")
        private final Context context;
        /**
         * Index into rutas_imagenes; also set as the slide's tag so the listener can find the
         * matching link.
         */
        private final int cont;

        TaskImage(OnBoarding context, int cont){
            this.context = context;
            this.cont = cont;
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                String url = rutas_imagenes.get(this.cont);

                //Descargar imagenes con el url
                URL urlImagen = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) urlImagen.openConnection();
                // Only the connect wait is bounded, at 10 seconds; no read timeout is set.
                connection.setConnectTimeout(10000);

                // decodeStream gives null for data it cannot decode; any exception also leaves bmp
                // null, which onPostExecute treats as failure.
                this.bmp = BitmapFactory.decodeStream(connection.getInputStream());

                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            try{
                OnBoarding activity = activityReference.get();
                if(activity == null || activity.isFinishing()) {
                    // Even with the activity gone or finishing, the main screen is started through
                    // the strong context.
                    lanzarIntent(this.context);
                    return;
                }
                // A failed image at any index abandons the slideshow, even after earlier slides
                // were added.
                if(bmp == null){
                    quitarProgressDialog();
                    lanzarIntent(this.context);
                }else{
                    CustomViewFlipper viewFlipper = activity.findViewById(R.id.viewFlipper);

                    ImageView imageView = new ImageView(this.context);
                    imageView.setImageBitmap(this.bmp);
                    imageView.setTag(this.cont);

                    viewFlipper.addView(imageView);

                    // Example with 3 images: tasks run for 0, 1 and 2; after 2, 3 < 3 is false, so
                    // the dialog is dismissed.
                    if(this.cont+1 < OnBoarding.rutas_imagenes.size()){
                        new TaskImage(activityReference.get(), this.cont+1).execute();
                    }else{
                        quitarProgressDialog();
                    }
                }
            }catch (Exception e){
                quitarProgressDialog();
                e.printStackTrace();
                lanzarIntent(this.context);
            }
        }

        /**
         * Same as the outer method but reached through the weak reference; does nothing when the
         * activity is gone or finishing, and swallows exceptions.
         */
        private void quitarProgressDialog(){
            System.out.println("SE LLAMA A QUITAR PROGRESS DIALOG GENERAL");
            try{
                OnBoarding activity = activityReference.get();
                if(activity == null || activity.isFinishing()) {
                    System.out.println("ACTIVITY ES NULL");
                }else{
                    if(activity.progresDialog != null){
                        activity.progresDialog.dismiss();
                    }else{
                        System.out.println("PROGRESS DIALOG CLASE ES NULL");
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    private class ListenerTouchViewFlipper implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent event){
            try{
                switch (event.getAction()) {
                    // Returning true here is what makes the flipper deliver the later ACTION_UP.
                    case MotionEvent.ACTION_DOWN:{
                        init_x = event.getX();
                        return true;
                    }
                    case MotionEvent.ACTION_UP:{
                        // Positive when the finger moved left; beyond 10 pixels either way counts
                        // as a swipe.
                        float difference_x = init_x - event.getX();
                        if(difference_x > 10){
                            flipper.showNext();
                        }
                        if(difference_x < -10){
                            flipper.showPrevious();
                        }
                        // Example: down at 100 and up at 95 give 5, a tap, which opens the current
                        // slide's link.
                        if(difference_x >= -10 && difference_x <= 10){
                            ImageView actual = (ImageView) flipper.getCurrentView();
                            // The tag set by TaskImage is the index into rutas_pdfs.
                            int position = (int)actual.getTag();
                            String pathPDF = rutas_pdfs.get(position);
                            abrirPDF(getApplicationContext(), pathPDF);
                        }
                        break;
                    }
                }
                // ACTION_UP and all other actions return false.
                return false;
            }catch (Exception e){
                e.printStackTrace();
                return false;
            }
        }
    }
}
