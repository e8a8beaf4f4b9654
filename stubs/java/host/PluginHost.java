/*
 * Drives a plug-in from the command line. main treats the arguments before the first "--" as
 * field=value pairs, and each later "--" group as a function name followed by arguments: text, or
 * a container when prefixed with @. The constructor sets the bridge and inits the plug-in, which
 * fills a case-insensitive function table through registerFunction. call checks the argument count
 * against the function's bounds, where a negative maximum means no limit, before passing the
 * arguments to the plug-in.
 */
package host;

import com.nortetix.beanshell.BeanShellPlugin;
import com.nortetix.fm.ClipboardType;
import com.nortetix.fmkit.CodeToParent;
import com.nortetix.fmkit.FmCalculationException;
import com.nortetix.fmkit.Plugin;
import com.nortetix.fmkit.PluginBridge2;
import com.nortetix.fmkit.PluginContext;
import com.nortetix.fmkit.PluginException;
import com.nortetix.fmkit.PluginFunction;
import com.nortetix.fmkit.ScriptCall;
import com.nortetix.fmkit.types.FMBinary;
import com.nortetix.fmkit.types.FMData;
import com.nortetix.fmkit.types.FMText;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarFile;

/**
 * Stand-in for the database host application that loads the plug-in (a whole program, not
 * rebuilt). It creates BeanShellPlugin over a plug-in jar, hands it this bridge and a plain
 * context (field values from the map it is given; scripts it is asked to perform, and other
 * requests, are printed; it has no database and no clipboard of the system's), runs the host's
 * order -- setPluginBridge, init, the functions' registration, the calls, shutdown -- and prints
 * each result or error code.
 *
 * Usage: PluginHost plugin.jar [field=value ...] [-- Function [argument ...]] ...
 * An argument @path is a container holding that file.
 */
public class PluginHost implements PluginBridge2 {
    private final File pluginJar;
    private final Map<String, PluginFunction> functions = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Context context;
    private final BeanShellPlugin plugin = new BeanShellPlugin();

    public PluginHost(File pluginJar, Map<String, String> fieldValues) {
        this.pluginJar = pluginJar;
        this.context = new Context(fieldValues);
        plugin.setPluginBridge(this);
        plugin.init(true);
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> fields = new LinkedHashMap<>();
        List<List<String>> calls = new ArrayList<>();
        for (int n = 1; n < args.length; n++) {
            if ("--".equals(args[n])) calls.add(new ArrayList<>());
            else if (calls.isEmpty()) fields.put(args[n].substring(0, args[n].indexOf('=')), args[n].substring(args[n].indexOf('=') + 1));
            else calls.get(calls.size() - 1).add(args[n]);
        }
        PluginHost host = new PluginHost(new File(args[0]), fields);
        System.out.println("functions: " + String.join(", ", host.functions.keySet()));
        for (List<String> call : calls) {
            List<FMData> arguments = new ArrayList<>();
            for (String each : call.subList(1, call.size())) {
                arguments.add(each.startsWith("@") ? FMBinary.fmBinaryForData(Files.newInputStream(new File(each.substring(1)).toPath()), new File(each.substring(1)).getName(), host.context)
                        : new FMText(host.context, each));
            }
            try {
                Object result = host.call(call.get(0), arguments.toArray(new FMData[0]));
                System.out.println(call.get(0) + " = " + (result instanceof FMData ? ((FMData) result).getStringData(host.context) : result));
            } catch (PluginException e) {
                System.out.println(call.get(0) + " failed with error " + e.getErrorCode() + ": " + e.getMessage());
            }
        }
        host.shutdown();
    }

    /** Calls the function named name, as the host does when a calculation uses it. */
    public Object call(String name, FMData... arguments) throws PluginException {
        PluginFunction function = functions.get(name);
        if (function == null) throw new PluginException("There is no function " + name, (short) 1556);
        if (arguments.length < function.getMinArgs() || function.getMaxArgs() >= 0 && arguments.length > function.getMaxArgs()) {
            throw new PluginException(name + " takes " + function.getPrototype(), (short) 1556);
        }
        return plugin.callFunction(function, arguments, context);
    }

    public FMData text(String value) {
        return new FMText(context, value);
    }

    public void shutdown() throws IOException {
        plugin.shutdown();
    }

    public BeanShellPlugin getPlugin() {
        return plugin;
    }

    @Override
    public File getPluginJar() {
        return pluginJar;
    }

    @Override
    public File getPluginFile() {
        return pluginJar;
    }

    @Override
    public void registerFunction(PluginFunction function, PluginContext context, boolean dynamic) {
        functions.put(function.getName(), function);
    }

    @Override
    public void unregisterFunction(String name, PluginContext context) {
        functions.remove(name);
    }

    /** The host's side of each call. */
    static class Context implements PluginContext {
        private final Map<String, String> fields;
        private final Map<String, byte[]> clipboard = new HashMap<>();

        Context(Map<String, String> fields) {
            this.fields = fields;
        }

        @Override
        public Object getFieldValue(String fileName, String fieldName) throws FmCalculationException {
            if (!fields.containsKey(fieldName)) throw new FmCalculationException("There is no field " + fieldName);
            return fields.get(fieldName);
        }

        /** A field name, a quoted text or Get ( FileName ); anything else cannot be evaluated here. */
        @Override
        public FMData evaluateExpression(String expression) throws FmCalculationException {
            String e = expression.trim();
            if (fields.containsKey(e)) return new FMText(this, fields.get(e));
            if (e.length() > 1 && e.startsWith("\"") && e.endsWith("\"")) return new FMText(this, e.substring(1, e.length() - 1));
            // Spaces are removed before comparing, so "Get ( FileName )" matches too. This stub
            // always answers with the fixed text "PluginHost", not the name of any open file as
            // the real host would.
            if (e.replace(" ", "").equals("Get(FileName)")) return new FMText(this, "PluginHost");
            throw new FmCalculationException("The host stand-in cannot evaluate " + expression);
        }

        @Override
        public void triggerScript(ScriptCall scriptCall, Plugin plugin) {
            System.out.println("perform " + scriptCall);
        }

        @Override
        public String executeSql(String sql, char columnDelimiter, char rowDelimiter) throws FmCalculationException {
            throw new FmCalculationException("The host stand-in has no database");
        }

        @Override
        public String executeSql13(String sql, String fileName, char columnDelimiter, char rowDelimiter, String... arguments) throws FmCalculationException {
            throw new FmCalculationException("The host stand-in has no database");
        }

        @Override
        public String getBestFileMakerClipboardFormat() {
            return clipboard.keySet().stream().filter(f -> f.startsWith("XM")).findFirst().orElse(null);
        }

        @Override
        public String getClipboardDataString(String format, boolean asText) {
            byte[] data = clipboard.get(format);
            return data == null ? null : new String(data, java.nio.charset.StandardCharsets.UTF_8);
        }

        @Override
        public void setClipboardData(String format, byte[] data, boolean asText, boolean clearExisting) {
            if (clearExisting) clipboard.clear();
            clipboard.put(format, data);
        }

        @Override
        public String[] getClipboardFormats() {
            return clipboard.keySet().toArray(new String[0]);
        }

        @Override
        public String getFileMakerClipboardFormat(ClipboardType type) {
            return "XM" + type.name().substring(0, 2).toUpperCase();
        }

        @Override
        public void callback(CodeToParent code, Object argument1, Object argument2) {
            System.out.println("host request " + code);
        }

        @Override
        public Map<String, String> getManifestAttributes(String path) throws IOException {
            Map<String, String> result = new LinkedHashMap<>();
            try (JarFile jar = new JarFile(path)) {
                jar.getManifest().getMainAttributes().forEach((key, value) -> result.put(key.toString(), value.toString()));
            }
            return result;
        }
    }
}
