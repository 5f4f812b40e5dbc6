/*
 * Measures wall-clock milliseconds from construction and stores each lap timestamp in an array
 * that grows by one per lap. lap and logLap both append and both move lastTime forward, so a later
 * lap measures from whichever kind of lap came last. printLaps replays the stored timestamps as
 * successive differences.
 */
package it.miverix.timing;

public final class Stopwatch {
	private long[] laps;
	private long startTime;
	private long lastTime;
	
	public Stopwatch() {
		this.laps = new long[0];
		this.startTime = System.currentTimeMillis();
		this.lastTime = this.startTime;
	}

	// Millisecondi trascorsi
	public final long getElapsed() {
		return System.currentTimeMillis() - this.startTime;
	}
	
	// Aggiungi un passo e stampa l'informazione
	public final long logLap(String message) {
		long currentTime = System.currentTimeMillis();
		
		// The array is copied into one a slot larger on every lap, so n laps copy about n²/2
		// values in total.
		long[] a = new long[this.laps.length + 1];
		System.arraycopy(this.laps, 0, a, 0, this.laps.length);
		a[this.laps.length] = currentTime;
		
		this.laps = a;
		this.lastTime = currentTime;
		// Measured from the first recorded lap, not from startTime, so the first call prints 0;
		// laps taken 100 and 350 ms after construction print 0, then 250.
		long elapsed = currentTime - this.laps[0];
		System.out.println(message + " " + elapsed);
		return elapsed;
	}
	
	// Aggiungi un passo
	public final long lap() {
		long currentTime = System.currentTimeMillis();
		
		long[] a = new long[this.laps.length + 1];
		System.arraycopy(this.laps, 0, a, 0, this.laps.length);
		a[this.laps.length] = currentTime;
		
		this.laps = a;
		// Time since the previous lap of either kind, or since construction for the first one:
		// laps 100 and 350 ms after construction return 100, then 250.
		long elapsed = currentTime - this.lastTime;
		this.lastTime = currentTime;
		return elapsed;
	}
	
	// Aggiungi un passo e stampa il tempo
	public final long printLap() {
		long callLapTime = lap();
		System.out.println("Tempo passo: " + callLapTime);
		return callLapTime;
	}
	
	// Stampa il tempo totale
	public final long printTotal() {
		long totalTime = getElapsed();
		System.out.println("Tempo totale: " + totalTime);
		return totalTime;
	}
	
	// Stampa tutti i laps
	public final void printLaps() {
		// The first difference is taken from construction, and each later one from the lap before
		// it.
		long startLapTime = this.startTime;
		
		for (int i = 0; i < this.laps.length; i++) {			
			System.out.println("Tempo passo " + (i + 1) + ": " + (this.laps[i] - startLapTime));
			startLapTime = this.laps[i];
		}
		
	}	
	
}
