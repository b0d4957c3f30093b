/*
 * Copies the "profileDB" database file to and from an "Audio Control" folder on external storage.
 * Both copy methods make the same checks: storage must be mounted and writable and the source file
 * must exist. If a check fails or anything throws, the method returns false. Each copy goes
 * through file channels and replaces the destination as a whole.
 */
package com.fenlatec.rice.volume.master.backup;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

public class Backup 
{
	/**
	 * Needed so getDatabasePath can locate the app's database file.
	 */
	Context c;
	
	public Backup(Context context) 
	{
		this.c = context;
	}
	
	public boolean backupDatabase() 
	{
		boolean result = true;
		
		if (this.isSDCardWriteable()) 
		{
			try
			{
				final File sdCard = Environment.getExternalStorageDirectory();
				
				if (!sdCard.canWrite()) 
				{
					result = false;
				}
				else 
				{
					final File currentDB = c.getDatabasePath("profileDB");
					final File backupDB = new File(sdCard.getAbsolutePath() + "/Audio Control", "profileDB");
		
					if (currentDB.exists()) 
					{
						final FileChannel src = new FileInputStream(currentDB).getChannel();
						// Creates the "Audio Control" folder if it is missing, before the output
						// stream opens the file inside it.
						backupDB.getParentFile().mkdirs();
						final FileChannel dst = new FileOutputStream(backupDB).getChannel();
						
						// Opening the output stream has emptied the destination, so this writes
						// the full source length from position 0.
						dst.transferFrom(src, 0, src.size());
						src.close();
						dst.close();
					}
					else
					{
						result = false;
					}
				}
			}
			catch (Exception e) {
				result = false;
			}
		}
		else 
		{
			result = false;
		}
		
		return result;
	}
	
	public boolean restoreDatabase() 
	{
		boolean result = true;
		
		if (this.isSDCardWriteable()) 
		{
			try
			{
				final File sdCard = Environment.getExternalStorageDirectory();
		
				if (!sdCard.canWrite()) 
				{
					result = false;
				}
				else 
				{
					final File currentDB = c.getDatabasePath("profileDB");
					final File backupDB = new File(sdCard.getAbsolutePath() + "/Audio Control", "profileDB");
			
					if (backupDB.exists()) 
					{
						final FileChannel src = new FileInputStream(backupDB).getChannel();
						final FileChannel dst = new FileOutputStream(currentDB).getChannel();
						
						dst.transferFrom(src, 0, src.size());
						src.close();
						dst.close();
					}
					else
					{
						result = false;
					}
				}
			}
			catch (Exception e) 
			{
				result = false;
			}
		}
		else 
		{
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Only the exact MEDIA_MOUNTED state passes, so read-only or unmounted storage makes both copy
	 * methods return false.
	 */
	private boolean isSDCardWriteable() 
	{
		boolean result = false;
		
		final String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) 
		{
			result = true;
		}
		
		return result;
	}	
}
