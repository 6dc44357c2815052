/*
 * Draws random ints from 0 to max - 1, retrying until it finds one not returned since the last
 * clearList. isAvailable checks the remembered list with a linear scan.
 */
package fendevik.studio.libs;

import java.util.ArrayList;
import java.util.Random;

public class NoRepeatRandom {
	private ArrayList<Integer> numbers;
	private Random gen;
	
	public NoRepeatRandom() {
		numbers = new ArrayList<Integer>();
		gen = new Random();
	}
	
	public int getNextInt(int max) {
		int temp = gen.nextInt(max);
		
		if (!numbers.isEmpty()) {			
			while (!isAvailable(temp)) {
				temp = gen.nextInt(max);
			}
		}
		else 
			numbers.add(temp);
		
		numbers.add(temp);
		
		return temp;
	}
	
	private boolean isAvailable(int check) {
		for (int x = 0; x < numbers.size(); x++) {
			if (check == numbers.get(x))
				return false;
		}
		
		return true;
	}
	
	public void clearList() {
		// Forgets past results so every value can come back.
		numbers.clear();
	}
}
