/*
 * Reads packed binary resources and localized strings through MIDletBridge, keeping one open
 * stream for each so that reads in ascending offset order skip forward instead of reopening. An id
 * with the sign bit set names a standalone file by its low 15 bits; otherwise bits 16 and up
 * choose bundle "r<n>" and the low 15 bits index the offset table that init reads. Strings come
 * from bundle "l<n>", whose offset table openStringTable loads, with placeholders filled in after
 * reading. init must run first, since every lookup needs the instance and these tables.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.pelbelix.MIDletBridge;

public final class ResourceLoader {
   private static DataInputStream dataStream;
   private static String currentResourceName;
   /**
    * Byte position of dataStream within its bundle, or -2 when unknown, which forces the next read
    * to reopen.
    */
   private static int dataOffset = -2;
   private static int[] offsets;
   private static String[] strings;
   private static DataInputStream stringStream;
   private static String[] stringKeys;
   private static int[] stringOffsets;
   /**
    * Id whose string starts at stringStream's position, or -2 when unknown.
    */
   private static int stringIndexNext = -2;
   private static int bundleIndex = 0;
   private static ResourceLoader instance;

   private ResourceLoader() {
   }

   /**
    * Opens an id's file at the item's start: a bundle item is skipped to its offset, a standalone
    * file read from byte 0. For example 0x00020005 opens "r2" at offsets[5], and 0x80000007 opens
    * "7". A missing resource gives null.
    */
   public static DataInputStream openResource(int id) {
      DataInputStream stream = null;
      if (id != -1) {
         try {
            String name;
            if ((id & Integer.MIN_VALUE) != 0) {
               name = "" + (id & 32767);
            } else {
               name = "r" + ((id & Integer.MAX_VALUE) >> 16);
            }

            InputStream s = MIDletBridge.getResourceAsStream(instance.getClass(), name);
            stream = s == null ? null : new DataInputStream(s);
            if ((id & Integer.MIN_VALUE) == 0) {
               stream.skipBytes(offsets[id & 0x7fff]);
            }
         } catch (Exception e) {
            ;
         }
      }

      dataOffset = -2;
      return stream;
   }

   public synchronized static String loadString(int id, String[] stringTokens) {
      String line = null;
      if (id != -1) {
         try {
            GameMidlet.getInstance().setFirstFrame(false);
            // Reading forward skips only the gap: after id 10 the stream sits at id 11, so asking
            // for 14 skips offsets[14] - offsets[11]; earlier ids reopen the bundle. This relies
            // on each string ending where the next one starts.
            if (stringIndexNext != -2 && id >= stringIndexNext) {
               stringStream.skipBytes(stringOffsets[id] - stringOffsets[stringIndexNext]);
            } else {
               if (stringStream != null) {
                  stringStream.close();
                  stringStream = null;
               }

               InputStream s = MIDletBridge.getResourceAsStream(instance.getClass(), "l" + bundleIndex);
               stringStream = new DataInputStream(s);
               stringStream.skipBytes(stringOffsets[id]);
            }

            line = stringStream.readUTF();
            if (id < 179) {
               stringIndexNext = id + 1;
            } else {
               stringIndexNext = -2;
            }

            // One token replaces "%U"; several replace "%0U", "%1U" and so on, each only at its
            // first occurrence.
            if (stringTokens != null) {
               if (stringTokens.length == 1) {
                  line = replacePlaceholder(line, "%U", stringTokens[0]);
               } else {
                  for(int i = 0; i < stringTokens.length; ++i) {
                     line = replacePlaceholder(line, "%" + i + "U", stringTokens[i]);
                  }
               }
            }
         } catch (Exception e) {
            ;
         }
      }

      return line;
   }

   private static String replacePlaceholder(String str, String placeholder, String replacement) {
      int index = str.indexOf(placeholder);
      return index >= 0 ? str.substring(0, index) + replacement + str.substring(index + placeholder.length()) : str;
   }

   public static void init() {
      if (instance == null) {
         instance = new ResourceLoader();
      }

      try {
         currentResourceName = "r0";
         InputStream s = MIDletBridge.getResourceAsStream(instance.getClass(), currentResourceName);
         dataStream = new DataInputStream(s);
         // 103 offsets of four bytes each leave the stream at byte 412, recorded in dataOffset.
         offsets = new int[103];

         int i;
         for(i = 0; i < offsets.length; ++i) {
            offsets[i] = dataStream.readInt();
         }

         dataOffset = offsets.length << 2;
         stringIndexNext = -2;
         stringOffsets = new int[180];
         openStringTable(RecordStorage.getIntSlot(2));
      } catch (Exception e) {
         ;
      }

   }

   public static Image loadImage(int index) {
      Image i = null;
      if (index != -1) {
         byte[] b = readBytes(index);

         try {
            i = Image.createImage(b, 0, b.length);
         } catch (Exception e) {
            ;
         }
      }

      return i;
   }

   public static void close() {
      try {
         if (dataStream != null) {
            dataOffset = -2;
            dataStream.close();
            dataStream = null;
         }

         if (stringStream != null) {
            stringIndexNext = -2;
            stringStream.close();
            stringStream = null;
         }
      } catch (Exception e) {
         ;
      }

   }

   public synchronized static String getString(int id) {
      return loadString(id, null);
   }

   public static String[] loadStringTable() {
      // Scans "l0", "l1" and on until one is missing, keeping each bundle's second string as its
      // name and the first two characters of its first as its key; the result is cached.
      if (strings == null) {
         Vector names = new Vector();
         Vector keys = new Vector();
         int index = 0;

         try {
            if (stringStream != null) {
               stringStream.close();
            }

            InputStream in;
            while((in = MIDletBridge.getResourceAsStream(instance.getClass(), "l" + index)) != null) {
               stringStream = new DataInputStream(in);
               keys.addElement(stringStream.readUTF());
               names.addElement(stringStream.readUTF());
               stringStream.close();
               stringStream = null;
               ++index;
            }
         } catch (IOException e) {
            ;
         }

         strings = new String[names.size()];

         int i;
         for(i = 0; i < strings.length; ++i) {
            strings[i] = (String)names.elementAt(i);
         }

         stringKeys = new String[keys.size()];

         for(i = 0; i < stringKeys.length; ++i) {
            stringKeys[i] = ((String)keys.elementAt(i)).substring(0, 2);
         }

         stringIndexNext = -2;
      }

      return strings;
   }

   private static byte[] readBytes(int id) {
      byte[] buf = null;
      if (id != -1) {
         GameMidlet.getInstance().setFirstFrame(false);
         DataInputStream in = null;
         int resIndex = id & ~Integer.MIN_VALUE;

         try {
            int bundle = resIndex >> 16;
            // Reopens when the position is unknown, the item lies behind it, the bundle changes or
            // the id is standalone; otherwise it skips ahead, e.g. from 412 to an offset of 900 by
            // 488 bytes.
            if (dataOffset == -2 || offsets[id & 0x7fff] < dataOffset || !currentResourceName.equals("r" + bundle) || (id & Integer.MIN_VALUE) != 0) {
               if (dataStream != null) {
                  dataStream.close();
                  dataStream = null;
               }

               currentResourceName = "r" + bundle;
               in = openResource(id);
            } else {
               dataStream.skipBytes(offsets[id & 0x7fff] - dataOffset);
               in = dataStream;
            }

            buf = new byte[getResourceSize(id)];
            in.readFully(buf);
            // A bundle stream stays open at the end of the item for the next read; a standalone
            // file is closed.
            if ((id & Integer.MIN_VALUE) == 0) {
               dataOffset = offsets[id & 0x7fff] + buf.length;
               dataStream = in;
            } else {
               dataOffset = -2;
               in.close();
            }
         } catch (Exception e) {
            ;
         }
      }

      return buf;
   }

   /**
    * A bundle item's size is the gap to the next non-negative offset, or, when that index reaches
    * 102 or its offset is not larger, the gap to offsets[bundle + 102]; a standalone size is
    * stored negated, so -1500 means 1500 bytes.
    */
   private static int getResourceSize(int id) {
      int size = 0;
      if (id != -1) {
         int resIndex = id & 0x7fff;
         if ((Integer.MIN_VALUE & id) == 0) {
            int i;
            for(i = resIndex + 1; offsets[i] < 0; ++i) {
            }

            if (i < 102 && offsets[i] > offsets[resIndex]) {
               size = offsets[i] - offsets[resIndex];
            } else {
               size = offsets[((Integer.MAX_VALUE & id) >> 16) + offsets.length - 1] - offsets[resIndex];
            }
         } else {
            size = -offsets[resIndex];
         }
      }

      return size;
   }

   private static void openStringTable(int locale) {
      try {
         InputStream in = MIDletBridge.getResourceAsStream(instance.getClass(), "l" + locale);
         if (in != null) {
            stringStream = new DataInputStream(in);
            // Skips a 7-byte header and one string before the 180 offsets; bundleIndex changes
            // only if the bundle opens and its table reads fully.
            stringStream.skipBytes(7);
            stringStream.readUTF();

            for(int i = 0; i < stringOffsets.length; ++i) {
               stringOffsets[i] = stringStream.readInt();
            }

            stringIndexNext = -2;
            bundleIndex = locale;
         }
      } catch (Exception ex) {
         ;
      }

   }
   
}
