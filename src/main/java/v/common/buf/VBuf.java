package v.common.buf;

import java.nio.charset.Charset;

/**
 * 缓存（读/写）位置指示器接口
 */
public interface VBuf extends BufOutputDataView, BufInputDataView {

	/**
	 * 布尔值true的字节表示
	 */
	byte B_TURE = 1;

	/**
	 * 布尔值false的字节表示
	 */
	byte B_FALSE = 0;

	/**
	 * 标记当前读取位置
	 * 
	 * @return 当前读取位置
	 */
	int markReadPos();

	/**
	 * 当前读取位置
	 * 
	 * @return
	 */
	int readPos();

	/**
	 * 重置读取位置
	 * 
	 * @return 读标记位置
	 * 
	 */
	int resetReadMark();

	/**
	 * 设置读取位置
	 * 
	 * @param readPos 待设置的读取位置
	 * @return 原读取位置
	 */
	int readPos(int readPos);

	/**
	 * 标记当前写入位置
	 * 
	 * @return 当前写入位置
	 * 
	 */
	int markWritePos();

	/**
	 * 当前写入位置
	 * 
	 * @return
	 */
	int writePos();

	/**
	 * 重置写入位置
	 * 
	 * @return 写标记位置
	 */
	int resetWriteMark();

	/**
	 * 设置写入位置
	 * 
	 * @param writePos 待设置的写入位置
	 * @return 原写入位置
	 */
	int writePos(int writePos);

	/**
	 * 获取当前缓存可读数量
	 * 
	 * @return 当前缓存可读数量
	 */
	int remain();

	/**
	 * 标记读写位置
	 */
	void markPos();

	/**
	 * 重置读写位置
	 */
	void resetMark();

	/**
	 * 清除缓存数据
	 */
	void clear();

	/**
	 * 返回当前缓存容量
	 * @return 当前缓存容量
	 */
	int capacity();

	/**
	 * <p>返回缓存中的数据</p>
	 * 注意：某些策略实现中，返回的缓存数据可能不止包含原有的数据，必须与{@link #readPos()}、{@link #writePos()}结合使用
	 *  
	 * @return 缓存的数据
	 */
	Object buf();

	/**
	 * 当前可读数据，并转化成字节数组
	 * @return 字节数组
	 */
	byte[] toArray();

	/**
	 * 当前可读数据，并转化成字符串
	 * @param charsetName 字符集
	 * @return 字符串
	 */
	String toString(String charsetName);
	
	/**
	 * 当前可读数据，并转化成字符串
	 * @param charset 字符集
	 * @return 字符串
	 */
	String toString(Charset charset);

}
