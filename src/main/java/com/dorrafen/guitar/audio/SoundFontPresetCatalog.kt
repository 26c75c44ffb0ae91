/*
 * Reads the preset list of an SF2 sound font from its chunk headers and preset records. read
 * checks the RIFF/sfbk header, walks top-level chunks to the LIST of type pdta, then walks its
 * children to phdr and passes those bytes to parse. Reads go through chunk and readBytes, which
 * throw on any offset or size outside the file or its enclosing chunk.
 */
package com.dorrafen.guitar.audio

import java.io.File
import java.io.RandomAccessFile

/** SF2的phdr只读扫描；预设按bank/program排序返回。 */
object SoundFontPresetCatalog {
    data class Preset(val bank: Int, val program: Int, val name: String)

    fun read(file: File): List<Preset> = RandomAccessFile(file, "r").use { input ->
        val total = input.length()
        val head = readBytes(total,input,0,12)
        /**
         * The declared RIFF size plus its 8-byte header must equal the file length exactly, so a
         * file with missing or extra bytes is rejected.
         */
        require(tag(head,0)=="RIFF" && tag(head,8)=="sfbk" && u32(head,4)+8==total) { "不是有效SF2音源" }
        var offset = 12L
        while (offset<total) {
            val header = chunk(total,input,offset,total); val bodyStart=offset+8; val bodyEnd=bodyStart+header.size
            if (header.id=="LIST" && header.size>=4 && tag(readBytes(total,input,bodyStart,4),0)=="pdta") {
                var child=bodyStart+4
                while (child<bodyEnd) {
                    // 子块头必须完整落在LIST内
                    require(bodyEnd-child>=8)
                    val item=chunk(total,input,child,bodyEnd)
                    if (item.id=="phdr") {
                        require(item.size>=38 && item.size%38==0L && item.size<=4194304L)
                        return parse(readBytes(total,input,child+8,item.size.toInt()))
                    }
                    // Chunk bodies are padded to an even length, so a chunk of size 5 advances
                    // 8+5+1=14 bytes.
                    child += 8+item.size+(item.size and 1L)
                }
                error("音源没有预设目录")
            }
            offset=bodyEnd+(header.size and 1L)
        }
        error("音源没有预设目录")
    }

    // 最后一条记录是结束标记，不计入预设
    private fun parse(data:ByteArray): List<Preset> {
        val seen=LinkedHashSet<Pair<Int,Int>>()
        // Records are 38 bytes, and stopping one record short skips the last record, so 114 bytes
        // yield offsets 0 and 38 only. Program is read at byte 20 and bank at byte 22,
        // little-endian, and a repeated bank/program pair fails.
        return (0 until data.size-38 step 38).map { offset->
            val program=u16(data,offset+20)
            val bank=u16(data,offset+22)
            require(program in 0..127 && seen.add(bank to program))
            val name = String(data,offset,20,Charsets.ISO_8859_1).substringBefore('\u0000').trim()
            Preset(bank,program,name)
        }.sortedWith(compareBy(Preset::bank,Preset::program))
    }

    private data class Chunk(val id:String,val size:Long)
    private fun chunk(total:Long,file:RandomAccessFile,offset:Long,end:Long):Chunk {
        val header=readBytes(total,file,offset,8)
        /**
         * The chunk body must fit between the end of its 8-byte header and the given bound.
         */
        return Chunk(tag(header,0), u32(header,4).also { require(it<=end-offset-8) })
    }
    private fun readBytes(total:Long,file:RandomAccessFile,offset:Long,size:Int):ByteArray {
        require(offset>=0 && size>=0 && offset<=total && size<=total-offset) { "音源目录越界" }
        return ByteArray(size).also { file.seek(offset); file.readFully(it) }
    }

    private fun tag(bytes:ByteArray,offset:Int)=String(bytes,offset,4,Charsets.US_ASCII)

    private fun u32(bytes:ByteArray,offset:Int)=
        (0..3).fold(0L){value,index->value or ((bytes[offset+index].toLong() and 255L) shl index*8)}

    private fun u16(bytes:ByteArray,offset:Int)=(bytes[offset].toInt() and 255) or ((bytes[offset+1].toInt() and 255) shl 8)
}
