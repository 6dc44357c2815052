/*
 * Saves and loads the player statistics list as one Java-serialized object in a single file, and
 * deletes that file to reset the stats. The constructor picks the file: a given directory when
 * there is one, otherwise a folder on mounted external storage, created if needed. Errors are
 * shown to the user as short centered toasts instead of being thrown.
 */
package fendevik.studio.libs;

import android.content.Context;
import android.os.Environment;
import android.view.Gravity;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import fendevik.studio.tictactoe.PlayerStats;

public class FileManager {
	private String filename;
	private Context context;
	final String DIR_SD = "TicTacToe Stats";
	/**
	 * This is static, so each new FileManager overwrites the directory that every instance sees.
	 */
	private static String appPath;
	
	/* Public instance variable */
	public File file;
	  
	public FileManager(Context context, String filename, String path) {
		this.filename = filename;
		appPath = path;
	    this.context = context;
	    
	    // If path is null and external storage is not mounted, file stays null.
	    if (path != null) {
	    	file = new File(appPath, filename);
	    } else if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {				
			File sdPath = Environment.getExternalStorageDirectory();
			sdPath = new File(sdPath.getAbsolutePath() + "/" + DIR_SD);
			if (!sdPath.exists()) {
					sdPath.mkdirs();
			}			
			file = new File(sdPath, filename);
		}
	  }
	  
	  public void storeData(ArrayList<PlayerStats> player){	
		  ObjectOutputStream out = null;
		  
	  try {
			out = new ObjectOutputStream (new FileOutputStream(file));
			out.writeObject(player);
			out.flush();
			out.close();
		} catch (FileNotFoundException e) {
			showMessage("Cann't open file, please try it another time!");
		} catch (IOException e) {
			showMessage("Cann't save content to file, please try it another time!");
		} finally {
			// Closing again in finally covers the paths where writing failed before the close
			// call.
			if (out != null) try { out.close(); } catch (IOException e) {}
		}
	}
	  
	  /**
	   * Returns an empty list when the file is missing, unreadable or holds an unknown class, so
	   * callers get no error signal beyond the toast.
	   */
	  public ArrayList<PlayerStats> loadData() {
		  ArrayList<PlayerStats> temp = new ArrayList<PlayerStats>();
		  ObjectInputStream in = null;
		  try {
			in = new ObjectInputStream(new FileInputStream(file));
			// This is an unchecked cast, so the file must have been written by storeData.
			temp = (ArrayList<PlayerStats>) in.readObject();
			in.close();
		} catch (FileNotFoundException e) {
			showMessage("Cann't open file, please try it another time!");
		} catch (IOException e) {
			showMessage("Cann't load content from file, please try it another time!");
		} catch (ClassNotFoundException e) {
			showMessage("Cann't load content file, please try it another time!");
		} finally {
			if (in != null) try { in.close(); } catch (IOException e) {}
		}
		  
		  return temp;
	  }
	  
	  public void deleteFile() {
		  if (file.exists()) {
          boolean deleted = file.delete();
          if (! deleted) {
	            try {
		              // A failed delete is retried through the canonical path, and the result of
		              // that retry is not checked.
		              file.getCanonicalFile().delete ();
	            } catch (IOException e) {
	            	showMessage("Cann't reset stats, please try it another time!");
	            }
          	}
		  }
	  }

	  private void showMessage(String msg) {
			Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
}
