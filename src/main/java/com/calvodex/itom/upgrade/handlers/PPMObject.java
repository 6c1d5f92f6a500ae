/*
 * Carries one message of a file-transfer exchange: an integer code in id, a file offset in
 * filePosition, and a byte payload in data. The static methods turn the message into bytes and
 * back: serializeObject writes plain Java serialization, while deSerializeObject first reads a
 * 4-byte length prefix from the stream and then decodes that many bytes through
 * ITOMObjectInputStream. setBytes and getObject use data to hold a second, nested serialized
 * object, such as a Properties map, inside the message. Every failure is printed and turned into a
 * null result rather than thrown.
 */
package com.calvodex.itom.upgrade.handlers;

import com.adventnet.me.itom.framework.ITOMObjectInputStream;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class PPMObject implements Serializable {
   
	private static final long serialVersionUID = 1306512986245185112L;
	/**
	 * Message code that PPMProvider switches on (START_SESSION, SEND_PPM, SEND_NEXT, CLOSE) and
	 * sets on its replies.
	 */
	private int id;
    /**
     * Byte offset into the served file, read by PPMProvider only for SEND_NEXT requests.
     */
    private long filePosition;
    /**
     * Holds either a raw file frame stored by setData or a nested serialized object stored by
     * setBytes; the array reference is kept and returned as is.
     */
    private byte[] data;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getFilePosition() {
        return filePosition;
    }

    public void setFilePosition(long filePosition) {
        this.filePosition = filePosition;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public PPMObject() {
    }

    /**
     * Reads the whole stream through readBytesFromStream, then decodes the framed bytes as a
     * PPMObject, passing this class's name to the stream before readObject; returns null for an
     * empty or unreadable stream.
     */
    public static PPMObject deSerializeObject(InputStream is) {

        ITOMObjectInputStream ios = null;
        ByteArrayInputStream bis = null;
        PPMObject ppmObject = null;
        try {
            byte[] byteArray = readBytesFromStream(is);
            // readBytesFromStream returns null when the stream ends before the length prefix, so
            // no decode is tried.
            if (byteArray == null) {
                return null;
            }

            bis = new ByteArrayInputStream(byteArray);
            ios = new ITOMObjectInputStream(bis);
            ios.setClassName("com.calvodex.itom.upgrade.handlers.PPMObject");
            ppmObject = (PPMObject) ios.readObject();
        } catch (IOException | ClassNotFoundException ex) {
            // Failures are only printed; ppmObject stays null and null is returned to the caller.
            ex.printStackTrace();
        } finally {
            try {
                if (ios != null) {
                    ios.close();
                }
            } catch (Exception ex) {
            }
            try {
                if (bis != null) {
                    bis.close();
                }
            } catch (Exception ex) {
            }
        }
        return ppmObject;
    }

    /**
     * Writes the object with standard Java serialization and no length prefix; returns null if
     * writing throws.
     */
    public static byte[] serializeObject(Object ppmObject) {
        ObjectOutputStream oop = null;
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            oop = new ObjectOutputStream(baos);
            oop.writeObject(ppmObject);
            // Flushing before toByteArray pushes the stream's buffered block data into baos, so
            // the returned array is complete.
            oop.flush();
            return baos.toByteArray();
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        } finally {
            try {
                if (oop != null) {
                    oop.close();
                }
            } catch (Exception e) {
            }
            try {
                if (baos != null) {
                    baos.close();
                }
            } catch (Exception e) {
            }
        }
    }
    /**
     * Buffers the entire stream in memory in 4096-byte reads, then parses it as a big-endian int
     * length followed by that many bytes; any bytes after that are ignored.
     */
    private static byte[] readBytesFromStream(InputStream is) {
        BufferedInputStream bis = null;
        DataInputStream ois = null;
        byte[] data = null;
        try {
            bis = new BufferedInputStream(is);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int bytesRead = 0;
            while ((bytesRead = bis.read(buffer, 0, buffer.length)) > 0) {
                bos.write(buffer, 0, bytesRead);
            }
            ois = new DataInputStream(new ByteArrayInputStream(bos.toByteArray()));
            // For example, a stream starting 00 00 01 00 gives length 256, so the next 256 bytes
            // are returned.
            int length = ois.readInt();
            data = new byte[length];
            ois.readFully(data, 0, length);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (bis != null) {
                    bis.close();
                }
            } catch (Exception ex) {
            }
            try {
                if (ois != null) {
                    ois.close();
                }
            } catch (Exception ex) {
            }
        }
        return data;
    }
    /**
     * Serializes incomingObject and stores the result in data, so getObject can rebuild it later;
     * if serialization throws, data is set to null.
     */
    public void setBytes(Object incomingObject) {
        ObjectOutputStream oos = null;

        byte[] barr = null;
        try {
            try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                oos = new ObjectOutputStream(baos);
                oos.writeObject(incomingObject);
                barr = baos.toByteArray();
                baos.reset();
            }

        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            try {
                oos.close();
            } catch (IOException e) {
            }
        }
        data = barr;
    }
    /**
     * Decodes the bytes held in data back into an object, the reverse of setBytes; returns null on
     * a read or class-loading failure.
     */
    public Object getObject() {
        ITOMObjectInputStream ois = null;
        
        try {
        	ois = new ITOMObjectInputStream(new ByteArrayInputStream(data));
            ois.setClassName("com.calvodex.itom.upgrade.handlers.PPMObject");
            return ois.readObject();
        } catch (IOException | ClassNotFoundException ex) {
        	ex.printStackTrace();
        	return null;
        } finally {
            try {     
                if (ois != null) {
                    ois.close();
                }
            } catch (IOException ex) {
            }
        }

    }
}
