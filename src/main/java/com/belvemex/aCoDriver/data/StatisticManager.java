/*
 * Samples memory figures from /proc/meminfo and CPU use from /proc/stat and this process's
 * /proc/<pid>/stat, every 10 seconds on a worker thread. It keeps up to ten values of each figure,
 * newest first, and appends one comma-separated line per sample to statistics.txt in the app's
 * external files directory. The constructor deletes and recreates the file, so each instance
 * starts with an empty file. CPU percentages are deltas between consecutive reads, so the first
 * line is written on the second pass. start() spawns the thread, and stop() interrupts it and
 * clears workerThread, which ends the loop.
 */
package com.belvemex.aCoDriver.data;

import android.content.Context;

import com.belvemex.aCoDriver.System.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Vector;

public class StatisticManager implements IService, Runnable
{
	/**
	 * In kB, parsed on the first read only.
	 */
	int memTotal;
	private String TAG = getClass().getSimpleName();
	private boolean FIRSTTIMERECORD_FLAG = true;
	private boolean FIRSTTIMEREAD_FLAG = true;
	
	/**
	 * Index 0 holds the newest value; the oldest entries are removed from the end to cap each
	 * vector at ten.
	 */
	Vector<String> memFree = new Vector<String>(10);
	Vector<String> buffers = new Vector<String>(10);
	Vector<String> cached = new Vector<String>(10);
	Vector<String> active = new Vector<String>(10);
	Vector<String> inactive = new Vector<String>(10);
	Vector<String> swapTotal = new Vector<String>(10);
	Vector<String> dirty = new Vector<String>(10);


	Vector<Float> cPUTotalP = new Vector<Float>(10);
	Vector<Float> cPUAMP = new Vector<Float>(10);
	Vector<Float> cPURestP = new Vector<Float>(10);
	/**
	 * Cumulative jiffy counts from the previous sample, used to compute deltas.
	 */
	private long workBefore;
	private long totalBefore;
	private long workAMBefore;

	/**
	 * The run loop compares this field with the current thread, so setting it to null in stop()
	 * ends the loop.
	 */
	private volatile Thread workerThread;
	int pID = android.os.Process.myPid();
	private File statFile;
	
	public StatisticManager(Context context)
	{
		statFile = new File(context.getExternalFilesDir(null), "statistics.txt");

		// Deleting and then recreating the file empties it; a failure is only printed.
		statFile.delete();
		
		try
		{
			statFile.createNewFile();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		} 
	}
	
	private void read()
	{
		try
		{
			String line;
			BufferedReader readStream = new BufferedReader(new FileReader("/proc/meminfo"));
			line = readStream.readLine();


			while (line!=null)
			{
				// Trimming runs before every line, so each vector has at most nine entries before
				// its add and never more than ten.
				while (memFree.size()>=10)
				{
					memFree.remove(memFree.size()-1);
				}
				while (buffers.size()>=10)
				{
					buffers.remove(buffers.size()-1);
				}
				while (cached.size()>=10)
				{
					cached.remove(cached.size()-1);
				}
				while (active.size()>=10)
				{
					active.remove(active.size()-1);
				}
				while (inactive.size()>=10)
				{
					inactive.remove(inactive.size()-1);
				}
				while (swapTotal.size()>=10)
				{
					swapTotal.remove(swapTotal.size()-1);
				}
				while (dirty.size()>=10)
				{
					dirty.remove(dirty.size()-1);
				}
				while (cPUTotalP.size()>=10)
				{
					cPUTotalP.remove(cPUTotalP.size()-1);
				}
				while (cPUAMP.size()>=10)
				{
					cPUAMP.remove(cPUAMP.size()-1);
				}
				while (cPURestP.size()>=10)
				{
					cPURestP.remove(cPURestP.size()-1);
				}

				// The flag is cleared after the first line, so MemTotal is only parsed when it is
				// the first line of /proc/meminfo.
				if (FIRSTTIMEREAD_FLAG)
				{
					if (line.startsWith("MemTotal:"))
					{
						// Splitting on runs of spaces with a limit of 3 turns "MemTotal:   2048000
						// kB" into the label, the number and "kB"; index 1 is the number.
						memTotal = Integer.parseInt(line.split("[ ]+", 3)[1]);
					}
				}

				FIRSTTIMEREAD_FLAG = false;

				if (line.startsWith("MemFree:"))
				{
					memFree.add(0, line.split("[ ]+", 3)[1]);
				}

				if (line.startsWith("Buffers:"))
				{
					buffers.add(0, line.split("[ ]+", 3)[1]);
				}

				if (line.startsWith("Cached:"))
				{
					cached.add(0, line.split("[ ]+", 3)[1]);
				}

				if (line.startsWith("Active:"))
				{
					active.add(0, line.split("[ ]+", 3)[1]);
				}

				if (line.startsWith("Inactive:"))
				{
					inactive.add(0, line.split("[ ]+", 3)[1]);
				}

				if (line.startsWith("SwapTotal:"))
				{
					swapTotal.add(0, line.split("[ ]+", 3)[1]);
				}	

				if (line.startsWith("Dirty:"))
				{
					dirty.add(0, line.split("[ ]+", 3)[1]);
				}
				line = readStream.readLine();
			}	
			readStream.close();
			String[] fields;
			long work, total, workAM, workT, totalT, workAMT;
			BufferedReader readStream2 = new BufferedReader(new FileReader("/proc/stat"));
			// The first line of /proc/stat is the aggregate cpu line; a limit of 9 keeps fields 0
			// to 7 separate.
			fields = readStream2.readLine().split("[ ]+", 9);
			readStream2.close();
			// fields[0] is the "cpu" label; user, nice and system times follow
			work = Long.parseLong(fields[1]) + Long.parseLong(fields[2]) + Long.parseLong(fields[3]);

			// Adds the idle, iowait, irq and softirq times to get the total elapsed jiffies.
			total = work + Long.parseLong(fields[4]) + Long.parseLong(fields[5]) + Long.parseLong(fields[6]) + Long.parseLong(fields[7]);

			BufferedReader brStat = new BufferedReader(new FileReader("/proc/"+pID+"/stat"));
			// A limit of 18 keeps fields 0 to 16 separate, which covers the four time fields used
			// below.
			fields = brStat.readLine().split("[ ]+", 18);

			// utime, stime, cutime and cstime of this process
			workAM = Long.parseLong(fields[13]) +
					Long.parseLong(fields[14]) +
					Long.parseLong(fields[15]) +
					Long.parseLong(fields[16]);

			//Calculate info only when /proc/stat was read before once.
			if (totalBefore != 0)
			{
				// Percentages are shares of the elapsed total. For example, workT 30 and totalT
				// 200 give 15% overall, and the rest is the busy time not spent in this process.
				workT = work - workBefore;
				totalT = total - totalBefore;
				workAMT = workAM - workAMBefore;

				cPUTotalP.add(0, (float) (100*workT)/totalT);
				cPUAMP.add(0, (float) (100*workAMT)/totalT);
				cPURestP.add(0, (float) (100*(workT - workAMT))/totalT);

				// Called only after the CPU vectors have an entry, so firstElement has a value to
				// return.
				record();
			}

			//Update old values.
			workBefore = work;
			totalBefore = total;
			workAMBefore = workAM;

			brStat.close();
		}
		catch (Exception e)
		{
			// A failed sample is skipped; the worker thread goes on with the next one.
			Log.w(TAG, "Performance service: Read failed.", e);
		}
	}
	
	private void record()
	{
		OutputStreamWriter osWriter = null;
		try
		{
			// The file is opened in append mode and closed after each record.
			osWriter = new OutputStreamWriter(new FileOutputStream(statFile, true));
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		
		if (osWriter!=null)
		{
			Log.i(TAG, "Performance service: Record data.");
			String perfoLine = "[PERFORMANCE_V] " + memTotal + "," + memFree.firstElement() + "," + 
					buffers.firstElement() + "," + cached.firstElement() + "," + active.firstElement() + "," + 
					inactive.firstElement() + "," + swapTotal.firstElement() + "," + dirty.firstElement() + "," + 
					String.valueOf(cPUTotalP.firstElement()) + "," + String.valueOf(cPUAMP.firstElement()) + "," + 
					String.valueOf(cPURestP.firstElement()) + "\n";
			
			// The header is written once per instance, before the first data line.
			if (FIRSTTIMERECORD_FLAG)
			{
				String headerLine = "[PERFORMANCE] MemTotal (kB), MemFree (kB), Buffers (kB), Cached (kB), Active (kB), Inactive (kB), SwapTotal (kB), Dirty (kB), CPUTotal (%), CPUsdkTester (%), CPURest (%)\n";

				FIRSTTIMERECORD_FLAG = false;

				try
				{
					osWriter.write(headerLine);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			
			try
			{
				osWriter.write(perfoLine);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			finally
			{
				try
				{
					osWriter.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

	}

	@Override
	public void start()
	{
		workerThread = new Thread(this, "StatisticManager");
		workerThread.start();
	}

	@Override
	public void stop()
	{
		if (workerThread!=null)
		{
			workerThread.interrupt();
		}
		
		workerThread = null;
	}

	@Override
	public void shutdown()
	{
		stop();
		
	}
	
	@Override
	public void run()
	{
		// The loop runs until stop() replaces workerThread; an interrupt during the sleep also
		// breaks out.
		while (workerThread == Thread.currentThread())
	            {
			read();         
			
			try
			{
				// 10 s between samples.
				Thread.sleep(10000);
			}
			catch (InterruptedException e)
			{
				break;
			}
		}
	}


}
