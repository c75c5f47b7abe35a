/*
 * Keeps string key-value pairs in an XML file that records an owner package and an access mode,
 * loaded into memory once and written back on demand. getInnerFlashSharedPeference caches one
 * instance per package name plus file name in a static map. It builds each instance through the
 * constructor, which parses any existing file, then sets the instance's Editor canEdit flag from
 * the requested mode and the stored owner. Reads go straight to the in-memory map; Editor calls
 * change that map only when canEdit is true, and nothing reaches disk until commit rewrites the
 * whole file. close empties the cache, so the next lookup reads the file again.
 */
package com.prisavo.tools.file;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class InnerFlashSharedPeference {
    /**
     * Mode values are stored in the file's user element and compared in
     * getInnerFlashSharedPeference; any other value makes that method return null.
     */
    public static final int MODE_PRIVATE = 1;
    public static final int MODE_WORLD_READABLE = 2;
    public static final int MODE_WORLD_READABLE_AND_WRITEABLE = 3;
    private static final String TAG="InnerFlashSharedPeference";
    /**
     * Cache keyed by the package name concatenated with the file name; the mode is not part of the
     * key.
     */
    private static HashMap<String ,InnerFlashSharedPeference> innerFlashSharedPeferences = new HashMap<String, InnerFlashSharedPeference>(5);
    private InnerFlashSharedPeferenceDomain innerFlashSharedPeferenceDomain = null ;
    /**
     * One Editor per instance, shared by every caller that gets this instance, so its canEdit flag
     * reflects the most recent lookup.
     */
    public Editor editor=null;
    private File file = null;
    private InnerFlashSharedPeference(Context mContext, String fileName, int i) {
        editor=new Editor();
        File rootPath;

        // Private files go under SystemStorageUtil's app root and the other modes under its
        // general root, named fileName plus .xml.
        if (MODE_PRIVATE==i) {
            rootPath = SystemStorageUtil.getSystemStorageUtil(mContext).getAppRootFile();
        }else{
            rootPath= SystemStorageUtil.getSystemStorageUtil(mContext).getRootFile();
        }
        file = new File(rootPath, fileName + ".xml");
        innerFlashSharedPeferenceDomain = new InnerFlashSharedPeferenceDomain();
        if (file.exists()) {
            InputStream input=null;

            try{
                input=new FileInputStream(file);
                /***
                 * 采用pull解析xml文件资源
                 */
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(input,"UTF-8"); // 为xml文件设置输入流
                String key;
                String value;
                // Only start tags are handled, regardless of nesting; every other event just
                // advances the parser.
                for (int eventType = parser.getEventType();eventType!=XmlPullParser.END_DOCUMENT;eventType = parser.next()){
                    switch (eventType) {


                        case XmlPullParser.START_TAG:
                            String tag_name=parser.getName();
                            if ("string".equals(tag_name)) {
                                // A string element maps its name attribute to its text. A value
                                // written as NULL by commit comes back as the four-letter string,
                                // not as null.
                                key=parser.getAttributeValue(null,"name");
                                value=parser.nextText();
                                innerFlashSharedPeferenceDomain.values.put(key, value);

                            }
                            else if("user".equals(tag_name)){
                                // The user element records the owner package and the mode the file
                                // was created with.
                                innerFlashSharedPeferenceDomain.mode=Integer.parseInt(parser.getAttributeValue(null,"mode"));
                                innerFlashSharedPeferenceDomain.fileUser=parser.getAttributeValue(null,"name");
                            }
                            break;
                    }
                }

            } catch (IOException e) {
                Log.w(TAG, e.getMessage());
            }  catch (XmlPullParserException e) {
                Log.w(TAG,"File "+file.getAbsolutePath()+"read orrur error" );
                e.printStackTrace();
            } finally {
                try {
                    // If the file had no user element, or parsing stopped before reaching one, the
                    // caller's package and requested mode become the owner and mode.
                    if(innerFlashSharedPeferenceDomain.fileUser==null){
                        innerFlashSharedPeferenceDomain.fileUser=mContext.getPackageName();
                        innerFlashSharedPeferenceDomain.mode=i;
                    }
                    if(input!=null)
                        input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // A missing file gives an empty store owned by the caller; the file itself is created
            // only on commit.
            innerFlashSharedPeferenceDomain.fileUser=mContext.getPackageName();
            innerFlashSharedPeferenceDomain.mode=i;
            Log.w(TAG, "File "+file.getAbsolutePath()+"is't exist ,you can't read it!");
        }
    }

    public static InnerFlashSharedPeference getInnerFlashSharedPeference(
            Context mContext, String fileName, int i) {
        // Example: package com.example.app and file settings give the key com.example.appsettings.
        String key=mContext.getPackageName()+fileName;
        // Only the first call builds the instance, so its mode chooses the directory; later calls
        // with another mode reuse that instance.
        if(!innerFlashSharedPeferences.containsKey(key)){
            InnerFlashSharedPeference innerFlashSharedPeference = new InnerFlashSharedPeference(mContext, fileName, i);
            innerFlashSharedPeferences.put(key, innerFlashSharedPeference);
        }

        InnerFlashSharedPeference innerFlashSharedPeference=innerFlashSharedPeferences.get(key);

        switch (i) {
            // Private: only the owner package gets the instance, with editing on; any other
            // package gets null.
            case MODE_PRIVATE:
                if(innerFlashSharedPeference.innerFlashSharedPeferenceDomain.fileUser==null){
                    innerFlashSharedPeference.innerFlashSharedPeferenceDomain.fileUser=mContext.getPackageName();
                }
                if (innerFlashSharedPeference.innerFlashSharedPeferenceDomain.fileUser.equals(mContext.getPackageName())){
                    innerFlashSharedPeference.editor.canEdit=true;
                }
                else{
                    innerFlashSharedPeference=null;
                }
                break;
            // World readable: any package may read, but only the owner may edit.
            case MODE_WORLD_READABLE:
                if(innerFlashSharedPeference.innerFlashSharedPeferenceDomain.fileUser==null){
                    Log.w(TAG,"has no permision ");
                    innerFlashSharedPeference=null;
                }else if (innerFlashSharedPeference.innerFlashSharedPeferenceDomain.fileUser.equals(mContext.getPackageName())){
                    innerFlashSharedPeference.editor.canEdit=true;
                }else{
                    innerFlashSharedPeference.editor.canEdit=false;
                }
                break;
            case MODE_WORLD_READABLE_AND_WRITEABLE:
                // Read-write: editing is allowed for the owner, or for any package when the file
                // was stored with mode 3.
                if(innerFlashSharedPeference.innerFlashSharedPeferenceDomain.fileUser==null
                        || innerFlashSharedPeference.innerFlashSharedPeferenceDomain.fileUser.equals(mContext.getPackageName())
                        || innerFlashSharedPeference.innerFlashSharedPeferenceDomain.mode==MODE_WORLD_READABLE_AND_WRITEABLE){
                    innerFlashSharedPeference.editor.canEdit=true;
                }else{
                    innerFlashSharedPeference.editor.canEdit=false;
                }
                break;
            default:
                // An unknown mode returns null, though the instance built above stays cached.
                innerFlashSharedPeference=null;
        }
        return innerFlashSharedPeference;
    }

    public Map<String, String> getAll() {
        // Returns the live map rather than a copy, so the caller sees later edits.
        return innerFlashSharedPeferenceDomain.values;
    }

    public String getString(String key,String defValue){
        if(innerFlashSharedPeferenceDomain.values==null)
            return null;
        // Returns defValue when the key is absent or mapped to null.
        String result=innerFlashSharedPeferenceDomain.values.get(key);
        return result==null?defValue:result;
    }

    public boolean contains(String key){
        return (innerFlashSharedPeferenceDomain.values==null?false:innerFlashSharedPeferenceDomain.values.containsKey(key));
    }
    /**
     * In-memory image of the file: owner package, mode and the string entries.
     */
    class InnerFlashSharedPeferenceDomain {
        private String fileUser=null;
        private int mode=0;
        private Map<String, String> values=new HashMap<String,String>(10);
    }

    public static void close(){
        // Drops the cached instances. Callers still holding one keep using its data, and the next
        // lookup rereads the file.
        if(innerFlashSharedPeferences!=null)
            innerFlashSharedPeferences.clear();
    }
    public class Editor {
        /**
         * Set by getInnerFlashSharedPeference; false blocks every change and commit, which then
         * only log an error.
         */
        boolean canEdit=false;
        public Editor() {
            super();
        }

        /**
         * Changes the in-memory map only; commit must follow for the value to reach the file.
         */
        public Editor putString(String key, String value) {
            if(canEdit){
                innerFlashSharedPeferenceDomain.values.put(key, value);
            }else{
                Log.e(TAG, "Have no jurisdiction modify\t");
            }

            return this;

        }

        public Editor remove(String key) {
            if (canEdit) {
                innerFlashSharedPeferenceDomain.values.remove(key);
            } else {
                Log.e(TAG, "Have no jurisdiction modify\t");
            }
            return this;
        }

        public Editor clear() {
            if (canEdit) {
                innerFlashSharedPeferenceDomain.values.clear();
            } else {
                Log.e(TAG, "Have no jurisdiction modify\t");
            }
            return this;
        }

        /**
         * Returns true only when the whole document was serialized and the writer flushed and
         * closed without error; a refused edit returns false.
         */
        public boolean commit() {
            FileWriter fileWriter=null;
            boolean isWriteSuccess=false;
            if (canEdit) {
                // A failed createNewFile is only logged; the canWrite check below then decides
                // whether writing goes ahead.
                if(!file.exists()){
                    try {
                        boolean isCreateSuccess=file.createNewFile();
                        if(!isCreateSuccess){
                            Log.w(TAG, file.getAbsolutePath()+"'s file isn't create success");
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                XmlSerializer serializer = Xml.newSerializer();
                if(file!=null&&file.canWrite()){
                    try {
                        Log.d(TAG, "Save Path"+file.getAbsolutePath());
                        // FileWriter truncates the file, so each commit rewrites the full store
                        // rather than appending to it.
                        fileWriter=new FileWriter(file);
                        serializer.setOutput(fileWriter);
                        serializer.startDocument("UTF-8", true);
                        // Layout: resource holds a user element with name and mode attributes,
                        // then a map of string elements, each with a name attribute and its value
                        // as text.
                        serializer.startTag("", "resource");
                        serializer.startTag("", "user");
                        serializer.attribute("", "name", innerFlashSharedPeferenceDomain.fileUser);
                        serializer.attribute("", "mode", innerFlashSharedPeferenceDomain.mode+"");
                        serializer.endTag("", "user");
                        serializer.startTag("", "map");
                        for (Map.Entry<String, String> entry : innerFlashSharedPeferenceDomain.values.entrySet()) {
                            serializer.startTag("", "string");
                            String tempEntryValue=entry.getValue();
                            // Null values are written as the text NULL, since the file format has
                            // no way to mark a null.
                            if(tempEntryValue==null)
                                tempEntryValue = "NULL";
                            serializer.attribute("", "name", entry.getKey());
                            serializer.text(tempEntryValue);
                            serializer.endTag("", "string");
                        }
                        serializer.endTag("", "map");
                        serializer.endTag("", "resource");
                        serializer.endDocument();
                        isWriteSuccess=true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally{
                        if(fileWriter!=null){
                            try {
                                fileWriter.flush();
                                fileWriter.close();
                            } catch (IOException e) {
                                // A flush or close failure turns a completed serialization back
                                // into a false result.
                                isWriteSuccess=false;
                                e.printStackTrace();
                            }
                        }
                    }
                }else{
                    Log.e(TAG, "文件不存在或者不允许write");
                }
            } else {
                Log.e(TAG, "Have no jurisdiction modify\t");
            }
            return isWriteSuccess;
        }
    }
}
