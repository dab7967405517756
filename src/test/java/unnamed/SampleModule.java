/*
 * Builds the bundled sample module, a frame widget with a nested text widget and no handlers, and
 * main writes it to the given path or the default one.
 */
package unnamed;

import static unnamed.ModuleWriter.*;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the sample module, src/main/resources/main.bin: one bordered frame with one line of text.
 */
final class SampleModule
{
    static byte[] module()
    {
        ModuleWriter m = new ModuleWriter();
        int frame = m.code(lit(0xFFFFFFCC), lit(0xFF000080), lit(40), lit(140), lit(20), lit(10));
        // Text widget code starts with a 0 byte before its operands, as in the other tests' text
        // widgets.
        int text = m.code((byte) 0, lit(18), lit(32), str("Hello from main.bin"));
        m.node("main", NONE, NONE, widgets(2, 1, 0x3F, frame, widgets(0, 2, 7, text, widgets())));
        return m.bytes(NONE, NONE);
    }

    public static void main(String[] args) throws IOException
    {
        // An optional first argument replaces the default output path.
        FileOutputStream out = new FileOutputStream(args.length > 0 ? args[0] : "src/main/resources/main.bin");
        out.write(module());
        out.close();
    }
}
