package com.elrario.dontloseme;

import android.annotation.SuppressLint;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

/**
 * Lists paired Bluetooth devices, keeps writing to the chosen one, and plays a looping alarm when
 * the link drops.
 */
public class MainActivity extends ListActivity {

    private ArrayAdapter<String> mArrayAdapter;  //Adaptador para el ListView

    private ArrayList<BluetoothDevice> btDeviceArray = new ArrayList<BluetoothDevice>();

    private BluetoothSocket btSocket;
    private  BluetoothAdapter mBluetoothAdapter;


    TextView btsituation; //Texto del bluethoot ON-OFF
    TextView title; //Titulo de pantalla
    Intent HabilitarBT;
    int requestCodeBT;
    Button restart; //Boton de reinicio

    TextView text;  //Texto del estado de conexion



    MediaPlayer mediaPlayer; //Canción

    //UUID del perfil de puerto serie (SPP)
    static final UUID myUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");



    @Override
    protected  void onActivityResult(int requestCode, int resultadoCode, Intent data) {
        // The else belongs to the inner if, so results for other request codes are ignored.
        if (requestCode == requestCodeBT)
            if (resultadoCode == RESULT_OK) {
                // Relaunching runs onCreate again, so the paired-device list is read now that
                // Bluetooth is on.
                finish();
                            startActivity(getIntent());
            }
            else {
                Toast.makeText(this,
                "Habilita bluetooth para abrir la app", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
    }

    private ConnectAsyncTask connectAsyncTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_main);

            // Initializing the ArrayAdapter
            mArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
            setListAdapter(mArrayAdapter);

            connectAsyncTask = new ConnectAsyncTask();

            //Adaptador para que la aplicación interactue con el bluethoot del dispositivo
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            // This must match the code checked in onActivityResult.
            requestCodeBT = 1;
            text = findViewById(R.id.text);
            restart = findViewById(R.id.restart);
            btsituation = findViewById(R.id.btsituation);
            title = findViewById(R.id.title);

            //Llamada a las funciones, bluethooth, restart y dispositivos pareados
            stop();
            bluetoothrequest();
            if(mBluetoothAdapter == null){
                return;
            }

            //Lista de dispositivos pareados
            Set<BluetoothDevice>  pariedDevices = mBluetoothAdapter.getBondedDevices();

            // Names and devices are added in the same order, so a list position indexes
            // btDeviceArray directly.
            if(pariedDevices.size() > 0){
                for(BluetoothDevice device : pariedDevices){
                    mArrayAdapter.add(device.getName()+"\n"+device.getAddress());
                    btDeviceArray.add(device);
                }
            }

    }

    //Función Restart
    private void stop(){
        restart.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The relaunch discards this instance's socket and task, and the pause below stops
                // the looping alarm.
                finish();
                startActivity(getIntent());
                if (mediaPlayer != null){
                    mediaPlayer.pause();
                    mediaPlayer.release();
                }
            }
        });

    }


    //Función de comprobación del modo bluethooth
    private void bluetoothrequest(){
        if(mBluetoothAdapter == null){
            Toast.makeText(this, "Tu dispositivo no acepta bluetooth", Toast.LENGTH_SHORT).show();
            btsituation.setText("Tu dispositivo no acepta bluetooth");
            btsituation.setTextColor(Color.RED);
            finish();
        }else if(!mBluetoothAdapter.isEnabled()){
            // The enable dialog's answer arrives in onActivityResult under requestCodeBT.
            HabilitarBT = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(HabilitarBT, requestCodeBT);
            btsituation.setText("BT DISABLE");
            btsituation.setTextColor(Color.BLACK);
            btsituation.setBackgroundResource(R.drawable.bt_enable);

        }else {
            btsituation.setText("BT ENABLE");
            btsituation.setTextColor(Color.WHITE);
            btsituation.setBackgroundResource(R.drawable.bt_disable);
        }
    }

    //Función en caso de clicar en un elemento de la lista de dispositivos
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // A non-null player means the alarm has already fired, so the user must press restart
        // before connecting again.
        if(mediaPlayer == null){
            if(mBluetoothAdapter.isEnabled()){
                BluetoothDevice device = btDeviceArray.get(position);
                // An AsyncTask can be executed only once. This task is created once per activity
                // instance, so later taps are ignored until a restart path recreates the activity.
                if(connectAsyncTask.getStatus() == AsyncTask.Status.PENDING){
                    connectAsyncTask.execute(device);
                }
            }else{
                bluetoothrequest();
            }
        }else{
            Toast.makeText(this, "Pulsa STOP", Toast.LENGTH_SHORT).show();
        }


    }

    //Función de conexión al dispositivo seleccionado
    private class ConnectAsyncTask extends AsyncTask<BluetoothDevice, Integer, BluetoothSocket> {
        private BluetoothSocket mmSocket;
        private BluetoothDevice mmDevice;

        @Override
        @SuppressLint("WrongThread")
        protected BluetoothSocket doInBackground(BluetoothDevice... params) {
            mmDevice = params[0];

            try{
                mmSocket =
                        mmDevice.createInsecureRfcommSocketToServiceRecord(myUUID);

                try{
                    mmSocket.connect();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            text.setText("CONECTED"); //Estado de conexion
                            text.setTextColor(Color.WHITE);
                            text.setBackgroundResource(R.drawable.conected);
                        }
                    });
                }catch (Exception ex){
                    // A failed connect relaunches the activity rather than reporting the error.
                    reset();
                }
            }catch (Exception ex){

            }
            return mmSocket;
        }

        //Funcion en caso de recibir respuesta
        @Override
        protected void onPostExecute(BluetoothSocket result) {
            btSocket = result;
            // A null result here means creating the socket threw and nothing was connected.
            if(btSocket == null){
                return;
            }

            // The writes block while the link holds, so they run on their own thread.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        if(btSocket.isConnected()){
                            // Each pass writes the single byte "1" to the link, and the loop ends
                            // when this activity finishes or a write throws IOException. That
                            // failure is how a lost connection is noticed and the alarm is started.
                            while(btSocket.isConnected() && !isFinishing()){
                                btSocket.getOutputStream().write("1".getBytes());
                            }
                        }
                    } catch (IOException e) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(getBaseContext(), "Do not lose me", Toast.LENGTH_LONG).show();
                                text.setText("DISCONECTED"); //Estado de la conexion
                                text.setTextColor(Color.WHITE);
                                text.setBackgroundResource(R.drawable.disconected); //Cambio del color del fondo del "texto de estado"
                                play();
                            }
                        });
                    }
                    try {
                        btSocket.close();
                    } catch (IOException e) {
                    }
                }
            }).start();
        }

    }

    private void reset(){
        finish();
        startActivity(getIntent());
    }

    //Función para reproducir la canción de alarma
    public void play(){
        //Crear el player si no existe
        if (mediaPlayer == null){
            // Looping keeps the alarm sounding until restart pauses it.
            mediaPlayer = MediaPlayer.create(this, R.raw.song);
            mediaPlayer.setLooping(true);
            mediaPlayer.start();
        }else if (mediaPlayer.isPlaying()){//podemos verificar si player se está reproduciendo, antes de volver a ejecutar la función start
            mediaPlayer.start();
        }
    }

}
