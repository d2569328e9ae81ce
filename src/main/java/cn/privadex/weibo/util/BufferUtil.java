/*
 * Stores Java-serialized objects in files and reads them back: write serializes the whole object
 * into memory before replacing the file, and read loads the whole file into a byte array before
 * deserializing. serialize and deserialize do the byte conversion both paths share, and
 * getCacheCount is a ceiling division for sizing blocks.
 */
package cn.privadex.weibo.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class BufferUtil {
	/**
	 * 序列化
	 * 
	 * @param object
	 * @return
	 */
	public static void write(String path, Object object) throws IOException {
		// A path that is null, empty or the text "null", or a null object, makes this a silent
		// no-op.
		if (!StringUtils.isEmpty(path) && object != null) {
			FileOutputStream out = null;
			try {
				File file = new File(path);
				// Any existing file is deleted and recreated, so the new bytes replace the old
				// content instead of appending to it.
				if(file.exists()){
					file.delete();
				}
				file.createNewFile();
				byte[] bytes = serialize(object);
				out = new FileOutputStream(file);
				out.write(bytes);
				out.close();
			} catch (IOException e) {
				throw e;
			}finally{
				if(out!=null)out.close();
			}
		}
	}

	/**
	 * 反序列化
	 * 
	 * @param path
	 * @return
	 */
	public static Object read(String path) throws IOException,
			ClassNotFoundException, ClassCastException {
		// For an empty path nothing is opened and null is returned.
		if (!StringUtils.isEmpty(path)) {
			FileInputStream ins = new FileInputStream(path);
			try {
				byte[] readBufer = new byte[1024];
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				int len = 0;
				// Copies in 1024-byte chunks until read returns -1, then deserializes everything
				// gathered; the finally still closes the file if deserialization throws.
				while (true) {
					len = ins.read(readBufer);
					if (len == -1) {
						byte[] data = baos.toByteArray();
						return deserialize(data);
					}
					dos.write(readBufer, 0, len);
				}
			} finally {
				ins.close();
			}
		}
		return null;
	}

	/**
	 * 对象序列化为二进制数据
	 * 
	 * @param object
	 * @return
	 * @throws IOException
	 */
	public static byte[] serialize(Object object) throws IOException {
		ByteArrayOutputStream outs = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(outs);
		out.writeObject(object);
		out.flush();
		byte[] data = outs.toByteArray();
		return data;
	}

	/**
	 * 二进制文件反序列化为对象
	 * 
	 * @param bytes
	 * @return
	 * @throws IOException
	 * @throws ClassNotFoundException
	 * @throws ClassCastException
	 */
	public static Object deserialize(byte[] bytes) throws IOException,
			ClassNotFoundException, ClassCastException {
		return deserialize(bytes, 0, bytes.length);
	}

	/**
	 * 二进制文件反序列化为对象
	 * 
	 * @param bytes
	 * @return
	 * @throws IOException
	 * @throws ClassNotFoundException
	 * @throws ClassCastException
	 */
	public static Object deserialize(byte[] bytes, int off, int len)
			throws IOException, ClassNotFoundException, ClassCastException {
		Object obj = null;
		// A null array yields null; off and len select a slice, and the one-argument overload
		// passes the whole array.
		if (bytes != null) {
			InputStream instream = new ByteArrayInputStream(bytes, off, len);
			ObjectInputStream stream = new ObjectInputStream(instream);
			obj = stream.readObject();
			instream.close();
			stream.close();
		}
		return obj;
	}

	/**
	 * 计算缓冲区所需创建的块数 由于存在小数部分，所以实际缓冲区大小要计算
	 * 
	 * @param total
	 * @param size
	 * @return
	 */
	public static int getCacheCount(int total, int size) {
		// Rounds up: total 2500 with size 1024 gives 2 full blocks plus a remainder, so 3.
		int count = total / size;
		return total % size > 0 ? count + 1 : count;
	}

}
