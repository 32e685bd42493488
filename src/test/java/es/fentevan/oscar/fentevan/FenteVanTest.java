/*
 * Drives the whole app under Robolectric the way a user would, starting from the launcher intent
 * and following each started intent into the next activity: identification, connection, design,
 * camera. Each test gets a fresh local design server from ServidorDisenos, and the app's HTTP
 * requests reach it through the JVM-wide proxy properties that apuntarA sets; errorDeConexion
 * points them at a short-lived server instead. AsyncTask background work runs on its own thread
 * and is joined, so idling the main looper in abrir also delivers the results. Camera tests seed
 * device capabilities with capacidades before the camera activity opens, then create the preview
 * surface with crearSuperficie.
 */
package es.fentevan.oscar.fentevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore.Images;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import disenos.ServidorDisenos;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

/**
 * La aplicación como la usa el cliente: desde la actividad lanzadora del manifiesto, con el servidor
 * de diseños de stubs/ en 127.0.0.1. La prueba hace solo lo del usuario y lo del dispositivo.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h480dp-land")
public class FenteVanTest {

    /**
     * Started fresh in setUp and stopped in tearDown; its port becomes the proxy port, so every
     * request the app makes goes to it.
     */
    private HttpServer servidor;

    @Before
    public void setUp() throws IOException {
        // The server binds port 0, so the OS picks a free port, and apuntarA reads the real port
        // back from it.
        servidor = ServidorDisenos.iniciar();
        apuntarA(servidor);
        // doInBackground en un hilo propio, como en el dispositivo; onPostExecute al vaciar el hilo principal
        ShadowPausedAsyncTask.overrideExecutor(tarea -> {
            // The executor runs doInBackground on a new thread and joins it, so the background
            // part has finished when the task is submitted. Only onPostExecute is left queued on
            // the main looper.
            Thread hilo = new Thread(tarea);
            hilo.start();
            try {
                hilo.join();
            } catch (InterruptedException e) {
                // Turning the interrupt into an AssertionError fails the test instead of going on
                // with a task that never finished.
                throw new AssertionError(e);
            }
        });
    }

    @After
    public void tearDown() {
        // The zero delay stops the server without waiting for open exchanges.
        servidor.stop(0);
    }

    /** La dirección fija de la aplicación se resuelve por el proxy, que es el servidor dado. */
    private static void apuntarA(HttpServer destino) {
        // These are system properties and stay set after the method returns. The last call in a
        // test therefore decides where the app's requests go, until setUp repoints them for the
        // next test.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(destino.getAddress().getPort()));
    }

    /** Abre la actividad que nombra el intent, como Android. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T abrir(Intent intent) throws ClassNotFoundException {
        // The unchecked cast is only checked when the caller uses the result as T. An intent that
        // names another activity fails there with a ClassCastException.
        Class<T> clase = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume. The idle then runs the work
        // queued on the main thread, such as onPostExecute and any activity started from it.
        T actividad = Robolectric.buildActivity(clase, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return actividad;
    }

    private static Intent siguiente(Activity actividad) {
        // Returns the oldest intent not yet read and removes it from the queue, or null if the
        // activity started nothing.
        return shadowOf(actividad).getNextStartedActivity();
    }

    private static IdentificacionActivity identificar(String cifnif, String pin) throws ClassNotFoundException {
        Context contexto = RuntimeEnvironment.getApplication();
        IdentificacionActivity identificacion =
                abrir(contexto.getPackageManager().getLaunchIntentForPackage(contexto.getPackageName()));
        ((EditText) identificacion.findViewById(R.id.edCIFNIF)).setText(cifnif);
        ((EditText) identificacion.findViewById(R.id.edPIN)).setText(pin);
        // The click runs validation right away, so the caller can read the started intent as soon
        // as this returns.
        identificacion.findViewById(R.id.btValidar).performClick();
        return identificacion;
    }

    private static DisenoActivity disenoDe(String cifnif, String pin) throws ClassNotFoundException {
        // Identification starts ConexionActivity, which fetches the design address and starts
        // DisenoActivity.
        return abrir(siguiente(abrir(siguiente(identificar(cifnif, pin)))));
    }

    @Test
    public void identificacion() throws Exception {
        Intent conexion = siguiente(identificar("B12345678", "1234"));
        assertEquals(ConexionActivity.class.getName(), conexion.getComponent().getClassName());
        // The credentials travel to the connection step as the CIFNIF and PIN extras.
        assertEquals("B12345678", conexion.getStringExtra("CIFNIF"));
        assertEquals("1234", conexion.getStringExtra("PIN"));
    }

    @Test
    public void identificacionSinCifnifOSinPin() throws Exception {
        // An empty field starts no activity; only a toast explains which field is missing.
        assertNull(siguiente(identificar("", "1234")));
        assertEquals("Debe indicar su CIF o NIF", ShadowToast.getTextOfLatestToast());
        assertNull(siguiente(identificar("B12345678", "")));
        assertEquals("Debe indicar su PIN que ha definido en la aplicación Diseña", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void obtenerDiseno() throws Exception {
        // The server answers with a design address on the disenos.example host, which the app can
        // only reach through the proxy.
        Intent diseno = siguiente(abrir(siguiente(identificar("12345678Z", "4321"))));
        assertEquals(DisenoActivity.class.getName(), diseno.getComponent().getClassName());
        assertEquals("http://disenos.example/disenos/puerta.png", diseno.getStringExtra("URLImagen"));
    }

    @Test
    public void erroresAlObtenerDiseno() throws Exception {
        // With a PIN the server does not match, it answers an ERROR line. The activity shows the
        // identification error and finishes without starting the design screen.
        ConexionActivity conexion = abrir(siguiente(identificar("12345678Z", "1234")));
        assertEquals("Error de identificación. Inténtelo de nuevo", ShadowToast.getTextOfLatestToast());
        assertTrue(conexion.isFinishing());
        assertNull(siguiente(conexion));

        // Three failures that must all end in the same connection error: status 500, status 200
        // with no body, and a port where nothing listens.
        errorDeConexion(500);
        errorDeConexion(200); // sin cuerpo
        errorDeConexion(0); // nadie escucha
    }

    /** Un servidor que responde solo el código dado (0: ya parado): la identificación acaba en error de conexión. */
    private static void errorDeConexion(int codigo) throws Exception {
        HttpServer averiado = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        averiado.createContext("/", intercambio -> {
            // A length of -1 sends the status with no response body.
            intercambio.sendResponseHeaders(codigo, -1);
            intercambio.close();
        });
        averiado.start();
        apuntarA(averiado);
        // For code 0 the server is stopped before the request, so the connection to its port is
        // refused.
        if (codigo == 0) {
            averiado.stop(0);
        }
        ConexionActivity conexion;
        try {
            conexion = abrir(siguiente(identificar("12345678Z", "4321")));
        } finally {
            // The finally block stops the temporary server even when opening the activities
            // throws.
            averiado.stop(0);
        }
        assertEquals("Error de conexión. Inténtelo de nuevo", ShadowToast.getTextOfLatestToast());
        assertTrue(conexion.isFinishing());
        assertNull(siguiente(conexion));
    }

    @Test
    public void mostrarDiseno() throws Exception {
        DisenoActivity diseno = disenoDe("B12345678", "1234");
        ProgressDialog dialogo = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Cargando Imagen", shadowOf(dialogo).getMessage().toString());
        // The loading dialog was created while the image downloaded, and the load has dismissed it
        // by the time the looper is idle.
        assertFalse(dialogo.isShowing());
        Bitmap imagen = ((BitmapDrawable) ((ImageView) diseno.findViewById(R.id.imagen)).getDrawable()).getBitmap();
        // The bitmap on screen is the same object kept in the static DisenoActivity.imagen field.
        assertSame(DisenoActivity.imagen, imagen);
        assertEquals(800, imagen.getWidth());
        assertEquals(400, imagen.getHeight());
        assertEquals(CamaraActivity.class.getName(), siguiente(diseno).getComponent().getClassName());
    }

    /** La visita entera, de la identificación a la foto guardada: la orden de arranque del README. */
    @Test
    public void fotoConDiseno() throws Exception {
        // Redirects external storage to a folder under target, so the saved photo is a real file
        // the test can read back.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("target", "almacenamiento").toAbsolutePath());
        // Lo que sabe hacer la cámara del dispositivo, en una pantalla de 640x480
        capacidades("scene-mode-values", "auto,action", "picture-size-values", "640x360,1280x960");
        // With the flash feature reported, the app is expected to set the flash mode to auto.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);

        CamaraActivity camara = abrir(siguiente(disenoDe("B12345678", "1234")));
        // The camera parameters are only checked after the surface exists.
        crearSuperficie(camara);

        Camera.Parameters parametros = camara.camera.getParameters();
        assertEquals("auto", parametros.getFocusMode());
        assertEquals("auto", parametros.getFlashMode());
        assertEquals("action", parametros.getSceneMode());
        assertEquals("640x480", parametros.get("preview-size"));
        // 1280x960 wins over 640x360 because it is 4:3, like the 640x480 preview.
        assertEquals("1280x960", parametros.get("picture-size"));
        assertTrue(shadowOf(camara.camera).isPreviewing());
        // El diseño de 800x400, a la mitad del ancho del preview y centrado en él
        ImageView disenoEnPantalla = camara.findViewById(R.id.imagenDiseno);
        Bitmap disenoEscalado = ((BitmapDrawable) disenoEnPantalla.getDrawable()).getBitmap();
        // The 800x400 design scaled to half the 640 px preview width is 320 wide and keeps its 2:1
        // ratio, so 160 high. Centring gives x = (640-320)/2 = 160 and y = (480-160)/2 = 160.
        assertEquals(320, disenoEscalado.getWidth());
        assertEquals(160, disenoEscalado.getHeight());
        assertEquals(160f, disenoEnPantalla.getX(), 0f);
        assertEquals(160f, disenoEnPantalla.getY(), 0f);

        Button foto = camara.findViewById(R.id.btFoto);
        // Tapping the background starts autofocus, and the shot button stays disabled until the
        // focus callback reports success.
        camara.findViewById(R.id.background).performClick();
        assertFalse(foto.isEnabled());
        shadowOf(camara.camera).invokeAutoFocusCallback(true, camara.camera);
        assertTrue(foto.isEnabled());

        // Los bytes JPEG los da la cámara: una foto gris del tamaño pedido
        Bitmap fotoGris = Bitmap.createBitmap(1280, 960, Bitmap.Config.ARGB_8888);
        fotoGris.eraseColor(Color.GRAY);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        fotoGris.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
        Camera.PictureCallback alGuardar = camara.myPictureCallback_JPG;
        // The original callback is saved in alGuardar before the field is replaced. Otherwise the
        // wrapper would call itself. It passes the gray JPEG in place of the data the camera
        // gives.
        camara.myPictureCallback_JPG = (datos, camaraReal) -> alGuardar.onPictureTaken(jpeg.toByteArray(), camaraReal);
        foto.performClick();

        ShadowContentResolver.InsertStatement insercion =
                shadowOf(camara.getContentResolver()).getInsertStatements().get(0);
        assertEquals(Images.Media.EXTERNAL_CONTENT_URI, insercion.getUri());
        ContentValues valores = insercion.getContentValues();
        File guardada = new File(valores.getAsString(Images.ImageColumns.DATA));
        assertEquals(new File(Environment.getExternalStorageDirectory(), "FenteVan"), guardada.getParentFile());
        // The file name must be eight digits, an underscore, six digits and .jpg.
        assertTrue(guardada.getName().matches("\\d{8}_\\d{6}\\.jpg"));
        assertEquals(guardada.getName(), valores.getAsString(Images.ImageColumns.DISPLAY_NAME));
        assertEquals("image/jpeg", valores.getAsString(Images.ImageColumns.MIME_TYPE));
        assertEquals(guardada.length(), (long) valores.getAsLong(Images.ImageColumns.SIZE));
        String aviso = ShadowToast.getTextOfLatestToast();
        // The toast shows the content URI the insert returned; the first row in the resolver gets
        // id 1.
        assertEquals("El diseño ha sido guardado (content://media/external/images/media/1)", aviso);
        System.out.println("Foto guardada en " + guardada + ": " + aviso);

        // En la foto, el diseño al doble (960/480): 640x320 en el centro, de (320,320) a (959,639)
        byte[] bytes = Files.readAllBytes(guardada.toPath());
        Bitmap guardadaImagen = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertEquals(1280, guardadaImagen.getWidth());
        assertEquals(960, guardadaImagen.getHeight());
        assertTrue(esRojo(guardadaImagen.getPixel(325, 325)));
        // The corner samples sit 5 px inside the design area and the edge samples 5 px outside it.
        // The margin allows for JPEG blur at the borders.
        assertTrue(esRojo(guardadaImagen.getPixel(954, 634)));
        assertFalse(esRojo(guardadaImagen.getPixel(315, 480)));
        assertFalse(esRojo(guardadaImagen.getPixel(965, 480)));
        assertFalse(esRojo(guardadaImagen.getPixel(640, 315)));
        assertFalse(esRojo(guardadaImagen.getPixel(640, 645)));
    }

    /** Una cámara sin modos de escena, con previews mayores que la pantalla, y toques antes de abrirla. */
    @Test
    public void camaraSegunElDispositivo() throws Exception {
        // No scene modes are given, and 1280x720 and 800x480 are wider than the 640x480 surface.
        capacidades("preview-size-values", "1280x720,800x480,320x240", "picture-size-values", "1280x960,640x360");
        CamaraActivity camara = abrir(siguiente(disenoDe("B12345678", "1234")));
        // These taps come before the surface, and so before the camera is set up. The test only
        // passes if they do not throw.
        camara.findViewById(R.id.background).performClick();
        camara.findViewById(R.id.btFoto).performClick();

        crearSuperficie(camara);
        Camera.Parameters parametros = camara.camera.getParameters();
        assertEquals("320x240", parametros.get("preview-size")); // el mayor que cabe en 640x480
        assertEquals("1280x960", parametros.get("picture-size")); // 4:3, como el preview
        // The design is still placed even though the preview is smaller than the surface.
        assertNotNull(((ImageView) camara.findViewById(R.id.imagenDiseno)).getDrawable());
    }

    /** Da a la cámara del dispositivo los valores dados, por pares clave, valor. */
    private static void capacidades(String... claveValor) {
        // Opens camera 0 only to change its parameters, then releases it so the activity can open
        // it.
        Camera dispositivo = Camera.open(0);
        Camera.Parameters capacidades = dispositivo.getParameters();
        // Arguments are read in pairs, so an odd count fails on the last key with an
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < claveValor.length; i += 2) {
            capacidades.set(claveValor[i], claveValor[i + 1]);
        }
        dispositivo.setParameters(capacidades);
        dispositivo.release();
    }

    /** El dispositivo crea la superficie del preview, de 640x480. */
    private static void crearSuperficie(CamaraActivity camara) {
        ShadowSurfaceView.FakeSurfaceHolder superficie =
                shadowOf((SurfaceView) camara.findViewById(R.id.camerapreview)).getFakeSurfaceHolder();
        // Calls surfaceCreated on every callback registered on the preview's holder. Then
        // surfaceChanged reports a 640x480 size, the size the preview and design layout are
        // checked against.
        for (SurfaceHolder.Callback retrollamada : superficie.getCallbacks()) {
            retrollamada.surfaceCreated(superficie);
        }
        superficie.emitSurfaceChanged(PixelFormat.RGBX_8888, 640, 480);
    }

    private static boolean esRojo(int pixel) {
        // The loose thresholds accept JPEG colour drift. The gray background, with red near 128,
        // stays below the red threshold of 180.
        return Color.red(pixel) > 180 && Color.green(pixel) < 80 && Color.blue(pixel) < 80;
    }
}
