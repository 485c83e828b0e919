/*
 * Reads whole data files as UTF-8 lines and appends text while holding an exclusive file lock.
 */
package com.gitee.syvitia.basic.utils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据文件读写，一行一条数据，以\r\n结束
 */
public class LongFileOperator {

    private static final Logger logger = LoggerFactory.getLogger(LongFileOperator.class);

    /**
     * 读取文件的所有行，文件不存在或读取异常时返回空列表
     */
    public static List<String> readFileLines(File file) {
        try {
            // readAllLines also splits on \r\n, so the returned lines have no terminators. Any
            // IOException, including one for a missing file, is logged and returns an empty list.
            return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            logger.error("读取数据文件异常：{}", e.getMessage());
            return new ArrayList<>();
        }
    }

    /**
     * 读取文件第position行（从1开始），没有该行时返回null
     */
    public static String readFileSomeLineData(File file, int position) {
        List<String> lines = readFileLines(file);
        // Reads the whole file to get one line. A position of 0, a negative position or one past
        // the end gives null.
        return position > 0 && position <= lines.size() ? lines.get(position - 1) : null;
    }

    /**
     * 加文件锁后，在文件末尾追加文本
     */
    public static void appendFileData(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        try (RandomAccessFile fout = new RandomAccessFile(file, "rw"); FileChannel fcout = fout.getChannel()) {
            FileLock flout = null;
            //循环获取文件锁
            while (null == flout) {
                try {
                    // tryLock returns null while another process holds the lock and throws
                    // OverlappingFileLockException while this JVM holds it. In both cases the loop
                    // keeps trying until it gets the lock.
                    flout = fcout.tryLock();
                } catch (OverlappingFileLockException e) {
                    //本进程其他线程持有锁，继续循环
                    Thread.yield();
                }
            }
            try {
                // The seek happens after the lock is taken, so the write lands at the true end of
                // the file even if another writer appended in the meantime.
                fout.seek(fout.length());
                fout.write(text.getBytes(StandardCharsets.UTF_8));
            } finally {
                flout.release();
            }
        }
    }
}
