/*
 * Shows a three-button notice to a user who lacks access. Without stored credentials it offers
 * registration and opens the login activity; otherwise it reports the access as expired and opens
 * the group subscription screen. The middle button is hidden, the first simply closes the notice,
 * and the third closes it before launching the chosen follow-up activity.
 */
package com.obdera.oruxmaps.actividades;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.aswings.R;
import com.obdera.oruxmaps.Aplicacion;

import unnamed.ViewCleaner;

public class ActivityAviso extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setBackgroundDrawable(null);
		setContentView(R.layout.dialog_msg_3buttons);
		// Decided once at creation, so the button label, the message text and the click target all
		// read the same value even if credentials change while the notice is open.
		final boolean abrirLogin;
		if (!Aplicacion.instance.hasCredentials())
		{
			abrirLogin=true;
		}else{
			abrirLogin=false;
		}
		// boton cancelar
    	final Button b1= (Button) findViewById(R.id.image1);
    	b1.setOnClickListener(new View.OnClickListener(){
    		public void onClick(View v) {
    			finish();
    		}
	   	} );
    	final View b2= findViewById(R.id.image2);
    	b2.setVisibility(View.GONE);  		   		
    	// boton aceptar
    	final Button b3= (Button) findViewById(R.id.image3);
    	if (abrirLogin)
    		b3.setText(R.string.aw_registrarse);
		else
			b3.setText(R.string.subscribe);
    	b3.setOnClickListener(new View.OnClickListener(){
    		public void onClick(View v) {
    			finish();
				if (abrirLogin){
					//Registro de usuario
					Intent sa=new Intent(ActivityAviso.this,ActivityLogin.class);
					startActivity(sa);	
				} else {
					// Registro en grupo
					Intent sa=new Intent(ActivityAviso.this,ActivityGp.class);
					startActivity(sa);	
				}
			}
	   	} );	
	  	TextView tv = (TextView) findViewById(R.id.Tv_msg);
	  	if (abrirLogin)
    		tv.setText(R.string.aw_no_registrado);
		else
			tv.setText(R.string.aw_caducada);
	}
	
	@Override
	public void onDestroy() {
		ViewCleaner.clean(findViewById(android.R.id.content));
		super.onDestroy();
	}
}
