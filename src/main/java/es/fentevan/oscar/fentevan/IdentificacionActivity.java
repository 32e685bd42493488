/*
 * Login screen: when validate is pressed it reads the CIF/NIF and PIN fields. It shows a message
 * if either is empty, checking CIF/NIF first. Otherwise it starts ConexionActivity with both
 * values as the extras "CIFNIF" and "PIN".
 */
package es.fentevan.oscar.fentevan;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class IdentificacionActivity extends AppCompatActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.identificacion);

        Button boton = findViewById(R.id.btValidar);
        boton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                String CIFNIF = ((EditText)findViewById(R.id.edCIFNIF)).getText().toString();
                String PIN = ((EditText)findViewById(R.id.edPIN)).getText().toString();

                // Only the exact empty string is rejected; a field holding just spaces passes and
                // goes to the web service as entered.
                if(CIFNIF.equals(""))
                {
                    Toast.makeText(getApplicationContext(), "Debe indicar su CIF o NIF", Toast.LENGTH_LONG).show();
                }
                else if(PIN.equals(""))
                {
                    Toast.makeText(getApplicationContext(), "Debe indicar su PIN que ha definido en la aplicación Diseña", Toast.LENGTH_LONG).show();
                }
                else
                    {
                    // The extra keys must match the ones ConexionActivity reads in onCreate.
                    Intent conexion = new Intent().setClass(IdentificacionActivity.this, ConexionActivity.class);
                    conexion.putExtra("CIFNIF", CIFNIF);
                    conexion.putExtra("PIN", PIN);
                    startActivity(conexion);
                    }

            }
        });
    }
}
