package com.garvevio.ibeacon.indoorlocalization;

import java.util.Arrays;

/**
 * Sliding table of window rows by range+1 beacon columns; row window-1 is the newest observation
 * and the extra row window holds per-column totals or averages.
 */
public class IBeaconSort {
	
	public static final int LOWEST_RSSI = -105; // The lowest expected gain, to which shall tend the others

	protected static final String TAG = IBeaconSort.class.getSimpleName();
	private int window;
	private int range;
	private int[][] table;
	public IBeaconSort(int window,int range) // window = number of observations to consider; range = number of possible beacon IDs
	{
		super();
		this.window=window;
		this.range=range;
		// One extra row and column: row index window is the totals row, and minors 0..range are
		// all valid columns.
		this.table=new int[window+1][range+1];

	}
	public IBeaconSort()
	{
		this(5,100);
	}
	/**
	 * Counts an occurrence of a given beacon minor in a new row
	 * @param beaconMinor
	 */
	public void addOccurrence(int beaconMinor)
	{
		// Minors above range are dropped; negative minors are not checked and would throw
		// ArrayIndexOutOfBoundsException.
		if(beaconMinor>range) // useful for non-beacon signals (e.g WiFi)
			return;
		// Shifting first means each occurrence opens a fresh newest row, so only the last window
		// calls are counted.
		shift();
		table[window-1][beaconMinor]++; // increment beacon minor's occurrence in last row
	}

	/**
	 * Stores the RSSI of a given beacon minor in the last row
	 * @param beaconMinor
	 * @param rssi
	 */
	public void addRssi(int beaconMinor, int rssi)
	{
		if(beaconMinor > range) // useful for non-beacon signals (e.g WiFi)
			return;
		// Overwrites rather than adds, so a second RSSI for the same minor in one row keeps only
		// the latest value.
		table[window - 1][beaconMinor] = rssi;
	}
	
	/**
	 * This method sets every empty column score to a low value, so that the
	 * situation where a beacon is no longer within scan range has an impact on
	 * the overall sorting.
	 */
	public void fillRssi()
	{
		// Should run after the newest row is complete; a zero cell means no reading, since real
		// RSSI values are negative.
		for(int column = 0; column <= range; column++)
		{
			//If an iBeacon is no longer in scan range, set its weight to the lowest value possible
			if(table[window-1][column] == 0)
				table[window-1][column] = LOWEST_RSSI;
		}
	}
	
	/**
	 * Sums the scores of each beacon ID and returns the top scoring beacon ID
	 * @return the top scoring beacon ID as an int
	 */
	public int sort() // return most frequent beacon minor; the lowest ID wins in case of equality
	{
		// reset total column, add votes for each beacon

		for(int j=0;j<=range;j++) 
		{
			// The totals row is rebuilt from scratch on each call, so stale sums from sortRssi or
			// getTop2 never leak in.
			table[window][j]=0;
			for(int i=0;i<window;i++)
			{
				table[window][j]+=table[i][j];
			}
		}
		// choose the entry with the most votes
		int chosen=0;
		// Strict greater-than keeps the lowest index on ties; with an empty table this returns 0.
		for(int j=1;j<=range;j++)
		{
			if(table[window][j]>table[window][chosen])
			{
				chosen=j;
			}
		}



		return chosen;
	}
	
	/**
	 * Averages the RSSI of each beacon ID and returns the top scoring beacon ID
	 * @return the top scoring beacon ID as an int
	 */
	
	public int sortRssi() // return the beacon minor with the highest average RSSI; the lowest ID wins in case of equality
	{
		// reset total column, average the non-empty RSSI values of each beacon

		for(int j=0;j<=range;j++) 
		{
			table[window][j]=0;
			int actualRows = 0;
			for(int i=0;i<window;i++)
			{
				// Zero cells are skipped so missing readings do not pull the average toward 0;
				// e.g. -60 and -70 over two rows average to -65.
				if(table[i][j] != 0)
				{
					table[window][j] += table[i][j];
					actualRows++;
				}
			}
			
			if(actualRows == 0)
			{
				table[window][j] = LOWEST_RSSI;
			}
			else
			{
				// Integer division truncates toward zero, e.g. -131/2 gives -65.
				table[window][j] /= actualRows;
			}
		}
		// choose the entry with the highest average
		int chosen = 0;
		for(int j=1; j<=range; j++)
		{
			if(table[window][j]>table[window][chosen])
			{
				chosen=j;
			}
		}

		return chosen;
	}
	
	/**
	 * This function returns an array containing the two ids of the beacons
	 * with the highest average RSSI, followed by their averages
	 * @return
	 */
	public int[] getTop2()
	{
		int chosen1, chosen2;
		// reset total column, average the non-empty RSSI values of each beacon
		int[] topids = {-1,-1,-1,-1};
		// chosen2 starts at column 1, so it never repeats chosen1 when column 0 is the maximum.
		chosen1 = 0;
		chosen2 = 1;

		for(int j=0;j<=range;j++) 
		{
			table[window][j]=0;
			int actualRows = 0;
			for(int i=0;i<window;i++)
			{
				if(table[i][j] != 0)
				{
					table[window][j] += table[i][j];
					actualRows++;
				}
			}

			if(actualRows == 0)
			{
				table[window][j] = LOWEST_RSSI;
			}
			else
			{
				table[window][j] /= actualRows;
			}
		}
		// choose the two entries with the highest averages
		for(int j=1; j<=range; j++)
		{
			if(table[window][j]>table[window][chosen1])
			{
				chosen2=chosen1;
			    chosen1=j;
			}
			else if(table[window][j]>table[window][chosen2])
			{
				chosen2 = j;
			}
		}
		
		topids[0] = chosen1;
		topids[1] = chosen2;
		topids[2] = table[window][topids[0]];
		topids[3] = table[window][topids[1]];

		return topids;
	}

	
	/**
	 * Add new row and drop the first one
	 */
	public void shift()
	{
        // Copies each row one slot up and clears the newest; row window, the totals row, is not
        // touched.
        for(int i=1;i<window;i++) 
        	System.arraycopy( table[i],0,table[i-1],0,range+1 );

        Arrays.fill(table[window-1], 0); // off set gains
	}

	}
