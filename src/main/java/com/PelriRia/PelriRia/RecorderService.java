/*
 * Runs a started service that records camera video with audio to an MP4 in a PelriRia folder on
 * external storage. While it records, it appends GPS and sensor readings, read from
 * RecordActivity's static fields, to a matching .log file. onStartCommand calls startRecording,
 * which sets up the recorder and schedules a timer task every 100 ms. Each tick writes one log
 * line and posts the elapsed time to the main thread through a Handler; after rcd_lmt ticks the
 * task calls stopSelf. onDestroy then runs stopRecording, which stops the recorder, waits on the
 * fw_p flag and closes the log writer, while the static recordingStatus flag keeps a second start
 * intent from opening another recording.
 */
package com.PelriRia.PelriRia;

import android.app.Service;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.SurfaceHolder;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Records video from the back camera into /PelriRia on external storage. While recording, it
 * appends one log line per timer tick to a same-named .log file.
 */
public class RecorderService extends Service{
	
	private static Camera camera;
	private MediaRecorder mediaRecorder;
	private SurfaceHolder mSurfaceHolder;
	
	private Handler mHandler;
	private TextView mTxtDuration;
	
	private int cameraType = Camera.CameraInfo.CAMERA_FACING_BACK;
	
	/**
	 * Shared static flag: set true at the start of startRecording, and false when a start fails or
	 * in onDestroy; onStartCommand reads it to skip a start while one runs.
	 */
	public static boolean recordingStatus = false;
	
	/**
	 * Wall-clock milliseconds: startTime is when recording began, curTime the latest tick, durTime
	 * their difference as shown and logged, and fileTime the moment that names the output files.
	 */
	private long startTime, curTime, durTime, fileTime;
	
	//for save GPS Location
	private float gpsLongitude;
	private float gpsLatitude;
	
	private Timer tm = new Timer();
	/**
	 * Positions chosen in SettingActivity; of these, only setting[0], the video size position, is
	 * read here.
	 */
	int[] setting = new int[5];
	
	/**
	 * i counts the timer ticks run so far; rcd_lmt is the tick count after which the service stops
	 * itself.
	 */
	int i = 0;
	int rcd_lmt = 0;
	/**
	 * The timer thread sets this to 1 while it writes a log line and back to 0 after; volatile so
	 * the busy wait in stopRecording sees the change made on the other thread.
	 */
	volatile int fw_p =0;
	
	private File directory; //PelriRia
	private FileWriter fw;
    
    @Override
    public void onCreate(){   	
    	recordingStatus = false;
    	
    	// Takes the camera, preview surface, duration label and settings from RecordActivity's
    	// static fields, so that activity must have set them before this service is created.
    	camera =RecordActivity.mCamera;
    	mSurfaceHolder=RecordActivity.mSurfaceHolder;
    	mTxtDuration=  RecordActivity.mTxtDuration;
    	setting = RecordActivity.setting;
    	Log.v("Kim : ", "into service onCreate");
    	
    	// Created in onCreate, so the Handler binds to the main thread's Looper; the timer thread
    	// sends it what=1 messages and the label is changed here on the UI thread, not on the
    	// timer thread.
    	mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if(msg.what==1){
                    mTxtDuration.setText(milFormat(durTime));
                }
                super.handleMessage(msg);
            }
        };
    	
    	super.onCreate();
    	rcd_lmt = get_rcd_lmt();
    	
    }
    
    /**
     * Returns a fixed 3000 ticks; with the timer firing every 100 ms, that is about 300 seconds of
     * logging before stopSelf.
     */
    private int get_rcd_lmt(){  	
    	int limit = 3000;

    	return limit;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service cannot be bound; it is only started.
        return null;
    }
    
    @Override
    public int onStartCommand(Intent intent, int flag, int startId){
    	
    	super.onStartCommand(intent, flag, startId);
    	// A start intent that arrives while recording only returns; START_STICKY asks the system
    	// to recreate the service if it is killed.
    	if(!recordingStatus){
        	startRecording();
    	}
    	return START_STICKY;
    }
    
    @Override
    public void onDestroy(){
    	try{
    		// Only a recording that started and has not stopped has a recorder to stop.
    		if(recordingStatus){
				stopRecording();
    		}
		}catch (IOException e){
			e.printStackTrace();
		}catch (InterruptedException e){
			e.printStackTrace();
		}
        camera.release();
    	recordingStatus = false;
        super.onDestroy();
    }
    
    public boolean startRecording(){
        try {
        	recordingStatus = true;
        	//select camera
        	camera = Camera.open(cameraType);
        	
        	//landscape orientation
        	camera.setDisplayOrientation(0);
        	
        	// The size list follows the same rule as SettingActivity.get_reso (video sizes, or
        	// preview sizes when the camera reports none), so setting[0] indexes the same list the
        	// user picked from and must be a valid position in it.
        	Camera.Parameters p = camera.getParameters();
        	List<Camera.Size> listSize = p.getSupportedVideoSizes();
        	if(p.getSupportedVideoSizes() == null){
        		listSize = p.getSupportedPreviewSizes();
        	}
        	Camera.Size mVideoSize = listSize.get(setting[0]);
           	
        	// The camera is unlocked before it is handed to MediaRecorder so the recorder can use
        	// it.
        	camera.unlock();
        	mediaRecorder = new MediaRecorder();
            mediaRecorder.setCamera(camera);
            // MediaRecorder needs this order: sources, then output format, then encoders, then
            // size, rate and surface, all before prepare and start; calls out of order throw
            // IllegalStateException, which the catch below handles.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.DEFAULT);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            
            directory = new File(Environment.getExternalStorageDirectory().toString() + "/PelriRia/");
            // have the object build the directory structure, if needed.
            if(!directory.exists()){
            	directory.mkdirs();
            }
            
            // The file names use the month, day, hour and minute of this time, so two recordings
            // started in the same minute get the same names, and the deletes below remove the
            // earlier pair first.
            fileTime = (new Date()).getTime();
            Log.v("Kim : " ,"file time =" + fileTime);
            
            //set video file name
            String VideoFile = Environment.getExternalStorageDirectory().toString() + "/PelriRia/RA" + DateFormat.format("MMddkkmm", fileTime) +".mp4";
            String LogFile = Environment.getExternalStorageDirectory().toString() + "/PelriRia/RA" + DateFormat.format("MMddkkmm", fileTime) +".log";
            
            //delete old same name file, if exist
            File vFile = new File(VideoFile);
            if(vFile.exists()) {
            	vFile.delete();
            }
            
          //delete old same name file, if exist
            File lFile = new File(LogFile);
            if(lFile.exists()) {
            	lFile.delete();
            }
            
            mediaRecorder.setOutputFile(VideoFile);
            
          //set record size
            Log.v("Kim : " ,"set video size to width=" + mVideoSize.width +"  height=" + mVideoSize.height);
            mediaRecorder.setVideoSize(mVideoSize.width, mVideoSize.height);
            mediaRecorder.setVideoFrameRate(30);
            // 8,000,000 bits per second, about 1 MB of video per second.
            mediaRecorder.setVideoEncodingBitRate(8000000);
            // The recorder previews into RecordActivity's surface, which must still be valid at
            // this point.
            mediaRecorder.setPreviewDisplay(mSurfaceHolder.getSurface());  
            
            mediaRecorder.setOrientationHint(0);
            mediaRecorder.prepare();       
            mediaRecorder.start();
            
            // Opened in append mode, but any old log of the same name was deleted above, so each
            // recording starts with an empty log.
            fw = new FileWriter(LogFile, true);
                       
            startTime = (new Date()).getTime();
            //start timer task
            Log.v("Kim : " ,"set time task1");
            // The first tick runs at once and then every 100 ms at a fixed rate, on the Timer's
            // own thread.
            tm.scheduleAtFixedRate(tmTask, 0, 100);
            Log.v("Kim : " ,"set time task2");
            return true;
  
        } catch (IllegalStateException | IOException e) {
            e.printStackTrace();
            // A failed start gives back the recorder and the camera, so a later start can try again.
            mediaRecorder.release();
            camera.release();
            recordingStatus = false;
            return false;
        }
    }
    
    public void stopRecording() throws IOException,InterruptedException{
    	// Stops and frees the recorder, then the camera it used; this needs a successful
    	// startRecording, which onDestroy checks through recordingStatus.
    	mediaRecorder.stop();
        mediaRecorder.release();
        camera.release();
		
        // wait until the timer task finishes writing
        while(fw_p == 1){
        	//do nothing;
        }
		tm.cancel();
		
			fw.flush();
			fw.close();
    }
    
    /**
     * Formats elapsed milliseconds as mm:ss:dd, where the first d is tenths of a second and the
     * second d is that digit plus 3, wrapped to 0..9. For example, 65432 ms gives min 1, sec 5,
     * tenths 4 and a second digit of 7, so 01:05:47. Minutes are not capped at 59.
     */
    public String milFormat(long mil){
    	
    	String milStr, secStr, minStr;
    	
    	int mil1   = (int)(mil/100)%10;
    	int mil2   = (mil1 + 3)%10;
    	int sec    = (int)(mil/1000)%60;
    	int min    = (int)(mil/1000)/60;
    	
    	milStr = Integer.toString(mil1) + Integer.toString(mil2);
    	
    	if(sec < 10){
    		secStr = "0" + Integer.toString(sec);
    	}else{
    		secStr = Integer.toString(sec);
    	}
    	
    	if(min < 10){
    		minStr = "0" + Integer.toString(min);
    	}else{
    		minStr = Integer.toString(min);
    	}
    	
    	return minStr + ":" + secStr + ":" + milStr;
    }
    
    /**
     * Tick body, run on the Timer thread rather than the UI thread.
     */
    private TimerTask tmTask = new TimerTask() {
    	int int_max_l = 0;
    	int int_max_r = 0;
    	int pitch = 0;
    	int led = 0;

        @Override
        public void run() {
        	// Once rcd_lmt ticks have run, the service stops itself, and its onDestroy stops the
        	// recording and cancels the timer.
        	if(i < rcd_lmt)
        	{
        		// durTime is measured from startTime, so it tracks wall-clock time rather than the
        		// tick count.
        		curTime = System.currentTimeMillis();
        		durTime = curTime - startTime;
        		
        		pitch = RecordActivity.pitch;
        		
        		Message msg = new Message();
        		msg.what = 1;
        		mHandler.sendMessage(msg);
        		
        		//change GPS data
        		
        		gpsLongitude = (float)RecordActivity.gpsLongitude;
                gpsLatitude  = (float)RecordActivity.gpsLatitude;
        		
                fw_p =1;

        		try {
        			// One line per tick: longitude, latitude, pitch, roll and elapsed ms, comma
        			// separated and ended by CRLF; a failed write is printed and the tick still
        			// counts.
        			fw.write(gpsLongitude + "," + gpsLatitude + "," + RecordActivity.pitch + "," + RecordActivity.roll +","+ durTime + "\r\n");
                } catch (IOException e) {
                		e.printStackTrace();
                }
        		
                // i advances on every tick, including one whose write failed, so the stop comes
                // after exactly rcd_lmt ticks.
                i++;
                
                fw_p =0;
        	}else{
        		stopSelf();
        	}
        }

    };

	
}
