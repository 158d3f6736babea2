import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Build step: packs every file of a folder into the resource pack that RacerGame.loadResources
 * reads. Usage: java Pack.java SOURCE_DIR OUTPUT_DIR PREFIX PART_SIZE
 *
 * The header PREFIX + "hd" holds the entry count and the part size, then for each entry its name,
 * size, part number and offset, each on a line ending in the bytes 13 10. The entries' data run
 * on one after another through PREFIX + "0", PREFIX + "1", ..., each at most PART_SIZE bytes. A
 * file named NAME.shorts holds whitespace-separated numbers and is packed as entry NAME, one
 * little-endian 16-bit value each, as RacerGame.readShorts reads them.
 */
public class Pack
{
    public static void main(String[] args) throws Exception
    {
        File source = new File(args[0]);
        File out = new File(args[1]);
        String prefix = args[2];
        int partSize = Integer.parseInt(args[3]);
        File[] files = source.listFiles();
        Arrays.sort(files);
        StringBuilder header = new StringBuilder();
        header.append(files.length).append("\r\n").append(partSize).append("\r\n");
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for(File file : files)
        {
            String name = file.getName();
            byte[] bytes = Files.readAllBytes(file.toPath());
            if(name.endsWith(".shorts"))
            {
                name = name.substring(0, name.length() - 7);
                bytes = toShorts(new String(bytes, "UTF-8"));
            }
            header.append(name).append("\r\n").append(bytes.length).append("\r\n");
            header.append(data.size() / partSize).append("\r\n").append(data.size() % partSize).append("\r\n");
            data.write(bytes);
        }
        out.mkdirs();
        write(new File(out, prefix + "hd"), header.toString().getBytes("UTF-8"));
        byte[] all = data.toByteArray();
        for(int part = 0; part * partSize < all.length; part++)
            write(new File(out, prefix + part), Arrays.copyOfRange(all, part * partSize, Math.min(all.length, (part + 1) * partSize)));
    }

    private static byte[] toShorts(String text)
    {
        String[] numbers = text.trim().split("\\s+");
        byte[] bytes = new byte[numbers.length * 2];
        for(int i = 0; i < numbers.length; i++)
        {
            int value = Integer.parseInt(numbers[i]);
            bytes[i * 2] = (byte)value;
            bytes[i * 2 + 1] = (byte)(value >> 8);
        }
        return bytes;
    }

    private static void write(File file, byte[] bytes) throws Exception
    {
        try(FileOutputStream stream = new FileOutputStream(file))
        {
            stream.write(bytes);
        }
    }
}
