/*
 * Shows a landscape back-camera preview with the downloaded design bitmap (DisenoActivity.imagen)
 * centred on top, and saves photos with that design painted in. surfaceCreated opens and sets up
 * the camera, picks the preview and picture sizes, and works out two placements of the design: one
 * scaled for the screen preview and one scaled and centred in picture pixels, both kept in fields.
 * surfaceChanged attaches the surface and starts the preview. Tapping the background runs
 * autofocus, and the shutter button stays disabled until focus reports back. The shutter button
 * calls takePicture, whose JPEG callback uses the picture-space fields to compose the image, write
 * it and register it with MediaStore. surfaceDestroyed releases the camera.
 */
package es.fentevan.oscar.fentevan;

import android.app.Activity;
import android.content.ContentValues;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class CamaraActivity extends Activity implements SurfaceHolder.Callback {

    /**
     * Stays null until surfaceCreated opens the camera, and is set back to null on release; both
     * click handlers check it so taps before or after that do nothing.
     */
    Camera camera = null;
    Camera.Parameters params = null;

    SurfaceView surfaceView;
    SurfaceHolder surfaceHolder;
    /**
     * True only after startPreview succeeded, so surfaceChanged knows whether it must stop the
     * preview before reattaching the surface.
     */
    boolean previewing = false;
    LayoutInflater controlInflater = null;
    /**
     * Factor from design pixels to preview pixels, including the extra halving; 1 when the design
     * already fits.
     */
    double escala = 1;
    /**
     * Preview size chosen in surfaceCreated, used as the coordinate space for the on-screen
     * overlay.
     */
    int anchoPreview =0;
    int altoPreview =0;

    int anchoPicture=0;
    int altoPicture =0;
    /**
     * Design size after scaling to the preview; surfaceCreated first loads the original size here
     * and then overwrites it.
     */
    int anchoDiseno =0;
    int altoDiseno =0;

    int anchoDisenoOriginal =0;
    int altoDisenoOriginal =0;
    /**
     * Design size and top-left corner in picture pixels, computed once in surfaceCreated and read
     * by the JPEG callback for every shot.
     */
    int anchoDisenoFoto =0;
    int altoDisenoFoto =0;
    int posDisenoX = 0;
    int posDisenoY =0;
    int posDisenoFotoX =0;
    int posDisenoFotoY =0;

    Button buttonFoto;

    final int RESULT_SAVEIMAGE = 0;

    private ImageView ImagenProducto;
    static Paint paint = new Paint();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camara);
        // Landscape keeps the screen's width as its longer side, which is the order the camera
        // size lists use, so the width-to-width comparisons below line up.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        getWindow().setFormat(PixelFormat.UNKNOWN);

        surfaceView = findViewById(R.id.camerapreview);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        // Push buffers are what the old Camera API needs for a preview surface on early Android
        // versions; newer versions set this type themselves.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        controlInflater = LayoutInflater.from(getBaseContext());
        // Added after setContentView, so this layout sits on top of the preview surface; the
        // lookups that follow run afterwards and can find views from either layout.
        View viewControl = controlInflater.inflate(R.layout.control, null);
        LayoutParams layoutParamsControl
                = new LayoutParams(
                LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT);
        this.addContentView(viewControl, layoutParamsControl);

        buttonFoto = findViewById(R.id.btFoto);
        buttonFoto.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View v) {
                // takePicture stops the preview, and the JPEG callback restarts it once the file
                // is handled.
                if (camera != null)
                    camera.takePicture(myShutterCallback,
                        myPictureCallback_RAW, myPictureCallback_JPG);
            }});

        FrameLayout layoutBackground = findViewById(R.id.background);
        layoutBackground.setOnClickListener(new FrameLayout.OnClickListener(){
            @Override
            public void onClick(View v) {
                if (camera != null) {
                    // The shutter is blocked while focusing so no shot starts mid-focus;
                    // myAutoFocusCallback turns it back on whatever the focus result.
                    buttonFoto.setEnabled(false);
                    camera.autoFocus(myAutoFocusCallback);
                }
            }});
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        // The preview is stopped before it is reattached, so a size or format change of the
        // surface starts from a clean state.
        if(previewing){
            camera.stopPreview();
            previewing = false;
        }

        if (camera != null){
            try {
                // If this throws, the error is only logged; previewing stays false and no preview
                // is shown.
                camera.setPreviewDisplay(surfaceHolder);

                camera.startPreview();
                previewing = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
         try
        {
            // Frees any camera still held from an earlier surface, so the open below doesn't find
            // the device busy.
            releaseCameraAndPreview();

            camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);

            // Establecemos los parametros de la camara
            Camera.Parameters params = camera.getParameters();

            // Continuous-picture focus comes first and plain auto focus second; if neither is
            // listed, the driver's default focus mode is kept.
            if (params.getSupportedFocusModes().contains(
                    Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            } else {
                List<String> focusModes = params.getSupportedFocusModes();
                if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    // set the focus mode
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                }
            }

             params.setPictureFormat(ImageFormat.JPEG);


            // Si tenemos flash lo pasamos a automatico
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                // para gestionar la autolinterna:
                List<String> supportedFlashModes = params.getSupportedFlashModes();
                // Auto flash is only set when the device reports a flash and the camera lists at
                // least one flash mode.
                if(supportedFlashModes.size()>0)
                {
                    // si tenemos flash lo verificamos
                    params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                }
            }

            // Pasamos al modo de disparo.
            List<String> sceneModes = params.getSupportedSceneModes();
            // getSupportedSceneModes can return null, so that is checked before the action scene
            // mode is preferred; otherwise auto is requested.
            if (sceneModes != null && sceneModes.contains(Camera.Parameters.SCENE_MODE_ACTION)) {
                params.setSceneMode(Camera.Parameters.SCENE_MODE_ACTION);
            }
            else {
                params.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
            }

            // Establecemos el formato de los fotogramas de salida
            List<Integer> supportedPreviewFormats = params.getSupportedPreviewFormats();
            // YV12 is picked for preview frames when the camera lists it; otherwise the default
            // preview format is left unchanged.
            for(Iterator<Integer> supportedPreviewFormatsIterator
                = supportedPreviewFormats.iterator();
                supportedPreviewFormatsIterator.hasNext();){
                Integer previewFormat =supportedPreviewFormatsIterator.next();
                if(previewFormat == ImageFormat.YV12){
                    params.setPreviewFormat(previewFormat);
                }
            }

            // Definimos el tamaño de los fotogramas de salida. Obtenemos el tamaño de la pantalla
            Display display = getWindowManager().getDefaultDisplay();
            // Screen size in pixels; the preview size must fit inside it.
            Point size = new Point();
            display.getSize(size);
            int anchoPantalla = size.x;
            int altoPantalla = size.y;

            List<Size> sizePreviewList = camera.getParameters().getSupportedPreviewSizes();
            // First pass: the supported preview size with the largest area.
            Size bestPreviewSize = sizePreviewList.get(0); // Tomo el primero como referencia
            for(int i =1;i<sizePreviewList.size();i++)
            {
                if (sizePreviewList.get(i).width * sizePreviewList.get(i).height > bestPreviewSize.width * bestPreviewSize.height) {
                    // Nos quedamos con el tamaño de mayor area
                     bestPreviewSize = sizePreviewList.get(i);
                }
            }

            // Second pass runs only if that largest size is wider or taller than the screen. A
            // candidate that fits replaces the best when the best still doesn't fit or the
            // candidate is larger. Example with screen 1280x720 and sizes 1920x1080, 1280x720,
            // 640x480: 1280x720 replaces the oversized 1920x1080, and 640x480 is then rejected as
            // smaller. If nothing fits, the largest size stays.
            if((anchoPantalla < bestPreviewSize.width) || (altoPantalla < bestPreviewSize.height))
            {
                // No cabe en la pantalla. Nos quedamos con el soportado de mayor area que quepa en ella
                for(int i =0;i<sizePreviewList.size();i++)
                {
                    if ((sizePreviewList.get(i).width <= anchoPantalla) && (sizePreviewList.get(i).height <= altoPantalla)
                            && ((anchoPantalla < bestPreviewSize.width) || (altoPantalla < bestPreviewSize.height)
                                || (sizePreviewList.get(i).width * sizePreviewList.get(i).height > bestPreviewSize.width * bestPreviewSize.height)))
                        bestPreviewSize = sizePreviewList.get(i);
                }
            }

            // Establecemos el tamaño
            params.setPreviewSize(bestPreviewSize.width, bestPreviewSize.height);

            // Para obtener el tamaño de la imagen final la ideal sería que la relacion de aspecto fuese
            // igual a la del preview y los tamaños lo mas cercanos posible a los originales
            List<Size> sizePictureList = camera.getParameters().getSupportedPictureSizes();

            // Calculamos la razon del preview
            double ratioPreview = (double)bestPreviewSize.width / (double)bestPreviewSize.height;
            // Set by whichever picture-size pass finds a match; each later pass runs only while it
            // is still false.
            boolean bEncontrado = false;
            Size bestPictureSize = null;

            // Buscamos un tamaño identico al del preview
            bestPictureSize = sizePictureList.get(0); // Tomo el primero como referencia

            // Best case: a picture size exactly equal to the preview, so the overlay ratio below
            // comes out as 1.
            for(int i =0;i<sizePictureList.size();i++)
            {
                if((sizePictureList.get(i).width == bestPreviewSize.width) && (sizePictureList.get(i).height == bestPreviewSize.height))
                {
                    bestPictureSize = sizePictureList.get(i);
                    bEncontrado = true;
                    break;
                }
            }

            if(!bEncontrado) // No existe un tamaño igual al del preview. Buscamos uno con la misma razon
            {
                // A 0x0 Size marks that no same-ratio candidate has been taken yet.
                bestPictureSize = camera.new Size(0, 0);
                for(int i =0;i<sizePictureList.size();i++)
                {
                    double ratioPicture = (double)sizePictureList.get(i).width / (double)sizePictureList.get(i).height;
                    // Candidates must have exactly the same width/height ratio (double equality)
                    // and be at least as large as the preview in both sides. Among them the
                    // smallest area wins. Example with preview 1280x720 and pictures 3840x2160 and
                    // 1920x1080: both qualify, and 1920x1080 is kept.
                    if((ratioPicture == ratioPreview) && (sizePictureList.get(i).width>0) && (sizePictureList.get(i).height>0) && (bestPreviewSize.width>0) && (bestPreviewSize.height>0) && (sizePictureList.get(i).width >= bestPreviewSize.width) && (sizePictureList.get(i).height >= bestPreviewSize.height))
                    {
                        // Tiene la misma relacion. La tomo como referencia
                        if((bestPictureSize.width == 0) && (bestPictureSize.height == 0)) bestPictureSize = sizePictureList.get(i);

                        if(sizePictureList.get(i).width * sizePictureList.get(i).height <= bestPictureSize.width * bestPictureSize.height)
                        {
                            bestPictureSize = sizePictureList.get(i);
                            bEncontrado = true;
                        }
                    }
                }
            }

            // Last resort, when nothing matches the preview ratio: the largest picture size by
            // area.
            if(!bEncontrado) // No hay uno con la relación de aspecto igual. Buscamos el mas grande de todos
            {
                bestPictureSize = sizePictureList.get(0); // Tomo el primero como referencia
                for(int i =1;i<sizePictureList.size();i++)
                {
                    if (sizePictureList.get(i).width * sizePictureList.get(i).height > bestPictureSize.width * bestPictureSize.height) {
                        // Nos quedamos con el tamaño de mayor area
                        bestPictureSize = sizePictureList.get(i);
                    }
                }
            }

            // Establecemos el tamaño del archivo
            params.setPictureSize(bestPictureSize.width, bestPictureSize.height);

            // Establecemos los parametros
            camera.setParameters(params);

            // Guardamos los tamaños que acabamos de establecer
            anchoPreview = bestPreviewSize.width;
            // These four sizes drive all the overlay geometry below.
            altoPreview = bestPreviewSize.height;
            anchoPicture = bestPictureSize.width;
            altoPicture = bestPictureSize.height;

            // Calculamos la escala del diseno dependiendo del tamaño del preview
            // El tamaño del diseno es mas grande que el preview y hay que escalarlo
            anchoDiseno = DisenoActivity.imagen.getWidth();
            altoDiseno = DisenoActivity.imagen.getHeight();

            anchoDisenoOriginal = DisenoActivity.imagen.getWidth();
            altoDisenoOriginal = DisenoActivity.imagen.getHeight();

           // Fits the width if the design is wider than the preview, otherwise the height if it is
           // taller, then halves the result. Example with design 2000x1000 and preview 1280x720:
           // 1280/2000 = 0.64, halved to 0.32, giving 640x320.
           if(anchoDiseno > anchoPreview) escala = (double) anchoPreview / (double)anchoDiseno;
            else if(altoDiseno > altoPreview) escala = (double) altoPreview / (double)altoDiseno;
                else escala =1;

            // Reducimos el diseno un poco
            escala *= 0.5;
            anchoDiseno = (int) Math.round(anchoDiseno * escala);
            altoDiseno = (int) Math.round(altoDiseno * escala);

            // Creamos el nuevo bitmap.
            Bitmap resizedBitmap = Bitmap.createScaledBitmap(DisenoActivity.imagen, anchoDiseno, altoDiseno, false);
            ImagenProducto = findViewById(R.id.imagenDiseno);
            ImagenProducto.setImageBitmap(resizedBitmap);
            // Reads the sizes back from the scaled bitmap so the centring uses the real pixel
            // size.
            anchoDiseno = resizedBitmap.getWidth();
            altoDiseno = resizedBitmap.getHeight();
            // Centres the design in preview pixels. In the example above: x = (1280-640)/2 = 320
            // and y = (720-320)/2 = 200.
            posDisenoX = (anchoPreview - anchoDiseno)/2 ;
            posDisenoY = (altoPreview - altoDiseno)/2;

            // setX/setY are in pixels relative to the view's parent.
            ImagenProducto.setX(posDisenoX);
            ImagenProducto.setY(posDisenoY);

            // Calculamos el escalado del diseno en la imagen original
            // En principio calculamos la refencia
            double ratio = 1;
            // Maps preview pixels to picture pixels by the ratio of one side, chosen by which side
            // differs first; with equal sizes the ratio stays 1. Example with preview 1280x720 and
            // picture 1920x1080: 1080/720 = 1.5, so 640x320 becomes 960x480, placed at
            // ((1920-960)/2, (1080-480)/2) = (480, 300).
            if(anchoPicture > anchoPreview) ratio = (double)altoPicture / (double)altoPreview;
            else if(altoPicture > altoPreview) ratio = (double)anchoPicture / (double)anchoPreview;
                else if(anchoPreview > anchoPicture) ratio = (double)anchoPicture / (double)anchoPreview;
                    else if(altoPreview > altoPicture) ratio = (double)altoPicture / (double)altoPreview;


            anchoDisenoFoto = (int) Math.round(anchoDiseno * ratio);
            altoDisenoFoto = (int) Math.round(altoDiseno * ratio);
            posDisenoFotoX = (anchoPicture-anchoDisenoFoto)/2;
            posDisenoFotoY = (altoPicture-altoDisenoFoto)/2;
         }
        catch(Exception e)
        {
            // Any failure here (no camera, no design bitmap, empty size lists) ends the setup with
            // this message, leaving the later fields at their earlier values.
            Toast.makeText(this.getApplicationContext(),"Error al usar la cámara (" + e.getMessage() + ")" , Toast.LENGTH_LONG).show();

        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Releasing here frees the camera whenever the surface goes away, for example when the
        // activity leaves the screen.
        releaseCameraAndPreview();
    }

    private void releaseCameraAndPreview() {
        if (camera != null) {
            // The preview is stopped and the frame callback cleared before release; camera is then
            // nulled so the click handlers and surfaceChanged skip it.
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
            previewing = false;
        }
    }

    /**
     * Re-enables the shutter after the focus attempt ends, whether or not focus succeeded.
     */
    Camera.AutoFocusCallback myAutoFocusCallback = new Camera.AutoFocusCallback(){

        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            buttonFoto.setEnabled(true);
        }};

    /**
     * The shutter and RAW callbacks do nothing; only the JPEG callback does work.
     */
    Camera.ShutterCallback myShutterCallback = new Camera.ShutterCallback(){

        @Override
        public void onShutter() {

        }};

    Camera.PictureCallback myPictureCallback_RAW = new Camera.PictureCallback(){

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {

        }};

    Camera.PictureCallback myPictureCallback_JPG = new Camera.PictureCallback(){

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {

            Bitmap bitmapPicture;
            Bitmap resizedBitmap;

            final BitmapFactory.Options options = new BitmapFactory.Options();

            // The file name has one-second resolution, so two shots in the same second share a
            // name and the second overwrites the first.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            long dateTaken = System.currentTimeMillis();
            String NombreImagen = timeStamp + ".jpg";

            File extBaseDir = Environment.getExternalStorageDirectory();
            // If the folder can't be created, a message is shown but the method goes on; opening
            // the stream then fails and the FileNotFoundException branch logs it.
            File file = new File(extBaseDir.getAbsoluteFile() + "/FenteVan");
            if (! file.exists()) {
                if (! file.mkdirs()) {
                    Toast.makeText(CamaraActivity.this, "No se puede crear el directorio para guardar la imagen", Toast.LENGTH_LONG).show();
                }
            }
            String filePath = file.getAbsolutePath() + "/" + NombreImagen;

            FileOutputStream imageFileOS = null;
            try {
                imageFileOS = new FileOutputStream(filePath);
                // Creamos el Bitmap desde los datos tomados por la cámara
                Bitmap imagenBitMap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                // hacer el bitmap mutable para poder pintar encima.
                resizedBitmap = imagenBitMap.copy(Bitmap.Config.RGB_565, true);
                bitmapPicture = Bitmap.createBitmap(resizedBitmap, 0, 0, resizedBitmap.getWidth(), resizedBitmap.getHeight());

                // Hay que dibujar el diseno antes de guardar la imagen.
                Canvas c = new Canvas(bitmapPicture);

                // Hay que escalar el diseno a la imagen
                Bitmap resizedBitmapDiseno = Bitmap.createScaledBitmap(DisenoActivity.imagen, anchoDisenoFoto, altoDisenoFoto, false);


                // Uses the picture-space size and position worked out in surfaceCreated, so the
                // saved design matches its place in the preview.
                c.drawBitmap(resizedBitmapDiseno, posDisenoFotoX, posDisenoFotoY, new Paint());

                // Guardamos la imagen en un fichero
                bitmapPicture.compress(Bitmap.CompressFormat.JPEG, 100, imageFileOS);

                // The stream is closed before the file length is read, so the recorded SIZE covers
                // all written bytes.
                imageFileOS.flush();
                imageFileOS.close();

                long size = new File(filePath).length();

                // DATA points MediaStore at the file just written so the gallery can list it;
                // DATE_TAKEN and DATE_ADDED both get the capture time.
                ContentValues infoImagen = new ContentValues();
                infoImagen.put(Images.Media.TITLE, "Captura Diseño");
                infoImagen.put(Images.Media.DESCRIPTION, "Diseño de La Ventana de Colores");
                infoImagen.put(Images.ImageColumns.DATE_TAKEN, dateTaken);
                infoImagen.put(Images.ImageColumns.MIME_TYPE, "image/jpeg");
                infoImagen.put(MediaStore.Images.ImageColumns.DISPLAY_NAME,NombreImagen);
                infoImagen.put(MediaStore.Images.ImageColumns.DATE_ADDED,dateTaken);
                infoImagen.put(MediaStore.Images.ImageColumns.MIME_TYPE,"image/jpeg");
                infoImagen.put(MediaStore.Images.ImageColumns.DATA,filePath);
                infoImagen.put(MediaStore.Images.ImageColumns.SIZE,size);

                Uri uriTarget = getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI, infoImagen);
                Toast.makeText(CamaraActivity.this,
                        "El diseño ha sido guardado (" + uriTarget.toString() + ")",
                        Toast.LENGTH_LONG).show();

            }
            catch (java.lang.OutOfMemoryError outOfMemoryError)
            {
                // No hemos podido guardar la imagen.
                Toast.makeText(CamaraActivity.this, "No se ha podido guardar la imagen", Toast.LENGTH_LONG).show();
            }
            catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            finally {
                try {
                    // Closes the stream on paths where an exception skipped the close in the try
                    // block.
                    if (imageFileOS != null) imageFileOS.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // takePicture leaves the preview stopped, so it is restarted here so the next shot
                // can be taken.
                camera.stopPreview();
                camera.startPreview();
            }
        }
    };
}
