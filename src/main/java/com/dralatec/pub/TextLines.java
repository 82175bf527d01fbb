package com.dralatec.pub;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * 文本行处理工具类（J2ME平台）
 * 
 * 功能：
 * 1. 从文本文件流读取多行文本
 * 2. 按字符宽度自动折行
 * 3. 支持行索引访问
 * 
 */
public final class TextLines {

    /**
     * 构造函数 - 从输入流加载文本行
     * 
     * @param is 文本输入流
     * @throws IOException IO异常
     */
    public TextLines(DataInputStream is)throws IOException
    {
        // The file layout is a line count, one unsigned byte per line length, an int byte count,
        // then the UTF-8 text of all lines.
        lineCount          =is.readUnsignedShort();
        int []offsets=new int[lineCount+1];
        for(int i=1;i<=lineCount;i++)
        {
            // Lengths are summed into start offsets, so offsets[i] is the end of line i-1.
            // Lengths 3 and 5 give offsets 0, 3, 8.
            offsets[i]=is.readUnsignedByte()+offsets[i-1];
        }
        int dataLength=is.readInt();
        byte []data=new byte[dataLength];
        is.readFully(data,0,dataLength);
        String fullString=new String(data,0,dataLength,"UTF-8");
        lines=new String[lineCount];
        for(int i=0;i<lineCount;i++)
        {
            // Offsets count chars, not bytes, so a line's stored length is its char count after
            // decoding.
            lines[i]=fullString.substring(offsets[i],offsets[i+1]);
        }
        String log="Text File End, Lines = "+lineCount;
        System.gc();
    }

    /**
     * 获取指定索引的行
     * 
     * @param i 行索引（从0开始）
     * @return 该行的文本内容
     */
    public final String getLine(int i) { return i<0||i>=lineCount?"":lines[i]; }



    /**
     * 自动折行功能
     * 
     * 根据最大宽度，自动将文本分割成多行
     * 
     * @param text 原始文本
     * @param maxWidth 最大宽度（像素）
     * @param minChars 每行起始字符数
     * @return 折行信息数组，第一个元素为行数，后续元素为各行的字符数
     */
    public static byte[] wrapText( String text, int maxWidth, int minChars )
    {
        // The result is a count in brk[0], followed by the char count of each wrapped line. Every
        // count is stored as a byte, so it must stay under 128.
        int last=0,len=text.length();
        int w=minChars,j=0;
        // Each line holds at least minChars chars, so len/minChars+2 slots are enough for the
        // count, the lines and the remainder.
        byte brk[]=new byte[len/minChars+2];

        while(len>last+w)
        {
            // The width test looks one char ahead. A line breaks before the char that would push
            // it past maxWidth.
            if(GameCanvas.font.substringWidth(text,last,w+1)>maxWidth)
            {
                // Closing punctuation is pulled onto the current line, so no wrapped line starts
                // with it.
                if(last+w<len&&noBreakChars.indexOf(text.charAt(last+w))>=0)w++;
                brk[++j]=(byte)w;
                last+=w;
                w=minChars;
            }
            else w++;
        }
        // Whatever text remains becomes the last line. If it is empty, no zero-length line is
        // added.
        if(len-last!=0)
        {
            brk[++j]=(byte)(len-last);
        }
        brk[0]=(byte)j;
        return brk;
    }
    private String []lines;
    public int lineCount;
    private static String noBreakChars=".,;。，；？！?!、)]}>）'`”";
}//class TextLines
