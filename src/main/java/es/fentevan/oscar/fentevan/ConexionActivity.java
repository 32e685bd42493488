/*
 * Looks up the location of a user's design by sending CIF/NIF and PIN, URL-encoded, to a web
 * service, but only when a network is connected. The request runs in GetInformacionDiseno off the
 * main thread, and the first line of the reply decides what happens on the main thread. An empty
 * reply means a connection error, a reply containing ERROR means identification failed, and
 * anything else is handed to DisenoActivity as URLImagen. On errors, or with no network, the
 * activity finishes.
 */
package es.fentevan.oscar.fentevan;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class ConexionActivity extends AppCompatActivity {

    private static final long CONEXION_ERROR_DELAY = 3000;

    private String CIFNIF = "";
    private String PIN = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.conexion);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Bundle bundle = this.getIntent().getExtras();

        // Both extras are put by the validate button in IdentificacionActivity.
        CIFNIF = bundle.getString("CIFNIF");
        PIN = bundle.getString("PIN");

        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, so both checks are needed.
        if (networkInfo != null && networkInfo.isConnected())
        {
                try {
                    // Hacemos una invocación al servicio web para obtener la ruta del dibujo
                    URL url = new URL("http://disenos.example/admin/LeerDiseno.php?COD=YOUR_ACCESS_CODE&CIFNIF="
                            + URLEncoder.encode(String.valueOf(CIFNIF), "UTF-8")
                            + "&PIN=" + URLEncoder.encode(String.valueOf(PIN), "UTF-8"));
                    // The task gets only a weak reference to this activity, so a pending request
                    // doesn't keep a closed activity in memory.
                    GetInformacionDiseno task = new GetInformacionDiseno(this);
                    task.execute(url);
                }
                    catch (MalformedURLException e)
                    {
                        e.printStackTrace();
                    }
                    catch (IOException ex) {
                                ex.printStackTrace();
                            }
        }
        else {
            Toast.makeText(getApplicationContext(), "Error de conexión. Inténtelo de nuevo", Toast.LENGTH_LONG).show();
            finish();
        }
    }


    static class GetInformacionDiseno extends AsyncTask<URL, Void, String>
    {
        WeakReference<ConexionActivity> contexto;

        public GetInformacionDiseno(ConexionActivity context) {
            contexto = new WeakReference<ConexionActivity>(context);
        }

        protected void onPreExecute() { }

        protected String doInBackground(URL... urls)
        {
            String respuesta = "";
            HttpURLConnection urlConnection = null;

            try {
                urlConnection = (HttpURLConnection) urls[0].openConnection();
                // Any status other than 200 leaves the reply empty, which onPostExecute reports as
                // a connection error.
                int code = urlConnection.getResponseCode();
                if (code !=  HttpURLConnection.HTTP_OK) {
                    // La respuesta queda vacía: onPostExecute, en el hilo principal, da el error de conexión
                }
                else{
                    BufferedReader r = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    // Only the first line is read; an empty body yields null, which onPostExecute
                    // treats like an empty reply.
                    respuesta = r.readLine();
                }
            } catch (Exception e) {
                // Any failure returns the empty string, so all network errors end in the same
                // connection-error message.
                e.printStackTrace();
            }
            finally {
                urlConnection.disconnect();
            }

            return respuesta;
        }

        protected void onPostExecute(String respuesta)
        {
            // Now it's safe to use the result
            ConexionActivity activity = contexto.get();

            // Skips the result if the activity was collected or is already closing.
            if (activity == null || activity.isFinishing()) {
                return;
            }

            if(respuesta == null || respuesta.equals(""))
            {
                // No se obtuvo respuesta del servicio
                Toast.makeText(activity.getApplicationContext(), "Error de conexión. Inténtelo de nuevo", Toast.LENGTH_LONG).show();
                activity.finish();
            }
            else if(respuesta.contains("ERROR"))
            {
                // Hay un error en la identificacion
                Toast.makeText(activity.getApplicationContext(), "Error de identificación. Inténtelo de nuevo", Toast.LENGTH_LONG).show();
                activity.finish();
            }
            else {
                // Se obtuvo un link con el diseño. Mostramos ahora el diseño
                // y le entregamos la URL del diseño.
                Intent diseno = new Intent().setClass(activity, DisenoActivity.class);
                diseno.putExtra("URLImagen", respuesta);
                // This activity isn't finished on success, so going back from the design screen
                // returns here.
                activity.startActivity(diseno);
            }

        }

    }

}
