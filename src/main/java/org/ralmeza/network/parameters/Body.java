package org.ralmeza.network.parameters;

/**
 * 描述用什麼資料作為主體
 * 
 *
 */
public abstract class Body {
	/**
	 * 取得主體資料
	 * 
	 * @return 主體資料
	 */
	abstract public Object getSource();

	/**
	 * 將主體資料轉成字串
	 * 
	 * @return 主體資料的字串表示
	 */
	abstract public String toString();
}
