package v.common.unit;

public class SeedRandom {
	
	protected int seed;

	/**
	 * seed = System.mTime
	 */
	public SeedRandom(){
		this((int)(System.currentTimeMillis()&(~0L)));
	}
	
	/**
	 * @param evenSeed
	 */
	public SeedRandom(final int evenSeed){
		this.seed = evenSeed;
	}
	
	/**
	 * @param lim
	 * @return 0 ~ (lim-1)
	 */
	public int nextInt(final int lim){
		return (nextInt()&Integer.MAX_VALUE)%lim;
	}
	
	public int nextInt(){
		this.seed = seedNextInt(this.seed);
		return this.seed; 
	}

	
	/**
	 * 线性同余计算下一个种子
	 * @param seed
	 * @return newSeed
	 */
	public static final int seedNextInt(final int seed){
		return 69069 * seed + 1;
	}

}
