/*
 * Appends timestamped text lines to log files in a fixed folder on external storage and trims a
 * file once it grows long. writeLog2File first makes sure the folder and file exist through
 * createLogFile, then lets check5000Line trim the file, then appends one line. check5000Line
 * counts lines with getFileLine and reads the whole file with readFromFile before deleting and
 * rewriting it. The shared fair lock is held only around the rewrite and the append, so those two
 * writes in this class never interleave with each other.
 */
package com.velleno.utils;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class LocalPushLogUtil
{
    public static final String StoreFileName = "sub_log.txt";
    /**
     * Ends with a slash, so writeLog2File joins it to a file name by plain concatenation.
     */
    private static final String path=Environment.getExternalStorageDirectory().getAbsolutePath()+"/p6slite/";
    /**
     * Base unit for trimming: the trim threshold is five times this value and the number of lines
     * dropped is twice it.
     */
    private static final int LOG_LINE_MAX=1000;
    /**
     * Fair lock shared by check5000Line and writeLog2File, so waiting threads get it in request
     * order.
     */
    private static final Lock _mutex = new ReentrantLock(true);
    public static void createLogFile(String path,String name){
        File _path=new File(path);
        if(!_path.exists()){
            // mkdir creates only the last folder level; if a parent is missing it fails,
            // createNewFile then throws, and writeLog2File sees the file is absent and returns.
            _path.mkdir();
        }
        File file=new File(path+File.separator+name);
        if(file.exists()){
            return;
        }else{
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    // Once the log reaches 5000 lines, drop the oldest 2000 and rewrite the rest
    public static void check5000Line(File file){
        if(getFileLine(file)>=LOG_LINE_MAX*5){
            String data=readFromFile(file);
            String[] datas=data.split("\n");
            // With exactly 5000 lines, datas has 5000 entries, left is 3000 and the copy starts at
            // index 2000. split drops trailing empty strings, so the newline readFromFile adds
            // after the last line does not add an entry.
            int left=datas.length-LOG_LINE_MAX*2;
            String[] data3=new String[left];
            System.arraycopy(datas, LOG_LINE_MAX*2, data3, 0, left);
            _mutex.lock();
            file.delete();
            try {
                // Append mode on the just-deleted path starts a fresh file.
                FileWriter fw=new FileWriter(new File(file.getAbsolutePath()),true);
                for(int i=0;i<left;i++){
                    // Writing an empty string writes nothing, not even a newline, so blank lines
                    // vanish in the rewrite.
                    if(data3[i].length()==0){
                        fw.write("");
                    } else {
                        fw.write(data3[i] + "\n");
                    }
                    fw.flush();
                }
                fw.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            _mutex.unlock();
        }
    }
    public static void writeLog(String content){
    }
    public static void writeLog2File(String content,String fileName){
        createLogFile(path, fileName);
        File file=new File(path+fileName);
        if (!file.exists()){
            return;
        }
        // Trimming runs before the append, so a file can reach 5000 lines and is trimmed on the
        // following call.
        check5000Line(file);
        String msg=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date())+":"+content+"\n";
        _mutex.lock();
        try {
            FileWriter fw=new FileWriter(file,true);
            fw.write(msg);
            fw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        _mutex.unlock();
    }

    public static int getFileLine(File file){
        long count=0;
        int lines=0;
        FileReader reader = null;
        try {
            if(!file.exists()){
                // A missing file and an IOException both give 0.
                return 0;
            }
            count= file.length();
            reader = new FileReader(file);
            LineNumberReader lineRead = new LineNumberReader(reader);
            // skip reads through the characters and advances the line count at each terminator, so
            // a last line without a terminator is not counted.
            lineRead.skip(count);
            lines = lineRead.getLineNumber();
            lineRead.close();
        } catch (IOException e) {

            e.printStackTrace();
        }
        return lines;
    }
    public static String readFromFile(File file){
        try {
            FileReader fis=new FileReader(file);
            BufferedReader bufferedReader = new BufferedReader(fis);
            StringBuilder sb = new StringBuilder();
            String line = null;
            // readLine strips terminators and each line gets '\n' back, so the result ends with a
            // newline even if the file did not; on IOException an empty string is returned.
            while((line = bufferedReader.readLine()) != null){
                sb.append(line);
                sb.append('\n');
            }
            return sb.toString();
        } catch (IOException  e) {
            e.printStackTrace();
        }
        return "";
    }
}
