/*
 * Carries a background task's outcome to the callback: the task id, the reply object and an
 * optional string in ext1. The object may be JSON, a bitmap, bytes, a list or an error string.
 */
package cn.privadex.weibo.service;

import java.io.Serializable;

public class Result implements Serializable{
	
	/**
	 * 异步请求任务封装对象
	 */
	private static final long serialVersionUID = 7958690737638061775L;
	/**
	 * 返回值
	 */
	public Object object;
	/**
	 * 请求任务ID(由定义的常量决定)
	 */
	public int taskid;
	/**
	 * 返回string值
	 */
	public String ext1;
	
	/**
	 * 延伸字段 默认不提供
	 */
	public String getExt1() {
		return ext1;
	}
	
	public void setExt1(String ext1) {
		this.ext1 = ext1;
	}

	public int getTaskid() {
		return taskid;
	}

	public void setTaskid(int taskid) {
		this.taskid = taskid;
	}

	/**
	 * Its type depends on taskid, so callers cast according to the id.
	 */
	public Object getObject() {
		return object;
	}

	public void setObject(Object object) {
		this.object = object;
	}
}
