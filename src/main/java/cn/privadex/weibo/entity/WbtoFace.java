/*
 * Serializable face entry that pairs a content string and a file name with an int RId, exposed
 * both as public fields and through getters and setters.
 */
package cn.privadex.weibo.entity;

import java.io.Serializable;

public class WbtoFace  implements Serializable{
	private static final long serialVersionUID = -3603433607232176863L;
	public String content;
	public String fileName;
	public int RId;
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public int getRId() {
		return RId;
	}
	public void setRId(int rId) {
		RId = rId;
	}
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	 
}
