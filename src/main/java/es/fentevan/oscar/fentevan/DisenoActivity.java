package es.fentevan.oscar.fentevan;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DisenoActivity extends AppCompatActivity {
    public static String URLImagen = "";
    public static Bitmap imagen = null;

    private ImageView ImagenDiseno;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.diseno);

        Bundle bundle = this.getIntent().getExtras();
        URLImagen = bundle.getString("URLImagen");

        // Cargamos ahora la imagen
        ImagenDiseno = findViewById(R.id.imagen);

        // Load images from url
        CargaDiseno nuevaTarea = new CargaDiseno();
        nuevaTarea.execute(URLImagen);
    }

    private class CargaDiseno extends AsyncTask<String, Void, Bitmap>
    {

        // Progress Dialog
        private ProgressDialog pDialog;

        // Before starting background thread
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(DisenoActivity.this);
            pDialog.setMessage("Cargando Imagen");
            pDialog.setCancelable(true);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.show();
        }

        // Downloading image in background thread
        @Override
        protected Bitmap doInBackground(String... args)
        {
            String url = args[0]; // cogemos la url pasada al asynctask

            // Descargamos la imagen a travez de la URL y establecemos el resultado
            imagen = descargarImagen(url);
            if(imagen != null)
            {
                // Dejamos constancia en el log
                Log.d("FenteVan", "Su diseño ha sido descargado correctamente en su móvil");

                // Se ha descargado el diseño correctamente. Invocamos la aplicación de la cámara
                Intent Camara = new Intent().setClass(DisenoActivity.this, CamaraActivity.class);
                startActivity(Camara);
                }
             return imagen;
        }

        // After completing background task Dismiss the progress dialog
        @Override
        protected void onPostExecute(Bitmap imagen) {
            // establecer la imagen en el resultado si se obtuvo
            super.onPostExecute(imagen);
            ImagenDiseno.setImageBitmap(imagen);
            pDialog.dismiss();
        }

        // Descargar una imagen desde internet
        private Bitmap descargarImagen(String URL) {
            Bitmap imagen = null;
            try {
                URL imageUrl = new URL(URL);
                HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
                conn.connect();
                InputStream entrada = conn.getInputStream();
                imagen = BitmapFactory.decodeStream(entrada);
                entrada.close();
                conn.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return imagen;
        }

    }
}
