/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.model.ai;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.ai.registry.AIFunctionCategoryDescriptor;
import org.jkiss.dbeaver.model.ai.registry.AIFunctionInternalDescriptor;
import org.jkiss.dbeaver.model.data.json.JSONUtils;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.ui.host.PluginXml;
import org.w3c.dom.Element;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.*;

/**
 * Keeps the toolboxes: the internal one ("db", the AI functions registered in plugin.xml under
 * {@value #FUNCTIONS_POINT}) and the external ones the user configured. The external configurations
 * ({"mcpServers": {id: {...}}}) and the function settings are kept in the workspace's metadata folder;
 * the configurations are AES-encrypted when the function settings say so. External toolbox objects are
 * made by the classes registered for each transport type under {@value #TOOLBOXES_POINT}
 * ({@code <toolbox type="http" class="..."/>}, constructor (AIToolboxManager, String id, Map configuration)).
 */
public class AIToolboxManager {
    private static final Log log = Log.getLog(AIToolboxManager.class);

    public static final String INTERNAL_TOOLBOX_ID = "db";
    public static final String FUNCTIONS_POINT = "org.jkiss.dbeaver.ai.functions";
    public static final String TOOLBOXES_POINT = "org.jkiss.dbeaver.ai.toolboxes";
    private static final String SETTINGS_FILE = "ai-function-settings.json";
    private static final String CONFIG_FILE = "mcp-toolboxes.json";
    private static final String CONFIG_FILE_ENCRYPTED = "mcp-toolboxes.json.enc";
    private static final String KEY_FILE = "mcp-toolboxes.key";

    private static AIToolboxManager instance;

    private final Path folder;
    private final InternalToolbox internalToolbox = new InternalToolbox();
    private final List<AIFunctionCategoryDescriptor> categories = new ArrayList<>();
    private final List<AIToolbox> externalToolboxes = new ArrayList<>();
    private AIFunctionSettings functionSettings = new AIFunctionSettings();

    /**
     * The manager of the current workspace (a new one when the platform opened another workspace).
     */
    public static synchronized AIToolboxManager getInstance() {
        Path folder = DBWorkbench.getPlatform().getWorkspace().getAbsolutePath().resolve(".metadata");
        if (instance == null || !instance.folder.equals(folder)) {
            instance = new AIToolboxManager(folder);
        }
        return instance;
    }

    public AIToolboxManager(@NotNull Path folder) {
        this.folder = folder;
        for (Element element : PluginXml.elements(FUNCTIONS_POINT)) {
            if ("category".equals(element.getTagName())) {
                categories.add(new AIFunctionCategoryDescriptor(element));
            } else if ("function".equals(element.getTagName())) {
                internalToolbox.functions.add(new AIFunctionInternalDescriptor(internalToolbox, element));
            }
        }
        reload();
    }

    /**
     * Reads the function settings and the external toolbox configurations from the workspace again.
     */
    public synchronized void reload() {
        functionSettings = new AIFunctionSettings();
        externalToolboxes.clear();
        try {
            Path settingsFile = folder.resolve(SETTINGS_FILE);
            if (Files.exists(settingsFile)) {
                Map<String, Object> map = JSONUtils.parseMap(JSONUtils.GSON, new StringReader(Files.readString(settingsFile)));
                functionSettings.setFunctionsEnabled(JSONUtils.getBoolean(map, "functionsEnabled", true));
                functionSettings.setMcpConfigEncrypted(JSONUtils.getBoolean(map, "mcpConfigEncrypted", false));
                if (map.get("toolboxes") instanceof Map<?, ?> toolboxes) {
                    for (Map.Entry<?, ?> entry : toolboxes.entrySet()) {
                        Map<String, Object> tbMap = (Map<String, Object>) entry.getValue();
                        AIFunctionSettings.ToolboxSettings ts = new AIFunctionSettings.ToolboxSettings();
                        ts.setEnabled(JSONUtils.getBoolean(tbMap, "enabled", true));
                        ts.setEnabledFunctions(JSONUtils.deserializeStringList(tbMap, "enabledFunctions"));
                        ts.setDisabledFunctions(JSONUtils.deserializeStringList(tbMap, "disabledFunctions"));
                        ts.setAlwaysAllowedFunctions(JSONUtils.deserializeStringList(tbMap, "alwaysAllowedFunctions"));
                        ts.setAskFunctions(JSONUtils.deserializeStringList(tbMap, "askFunctions"));
                        functionSettings.getAllToolboxSettings().put(String.valueOf(entry.getKey()), ts);
                    }
                }
            }
            String configJson = readConfiguration();
            if (configJson != null) {
                Map<String, Object> root = JSONUtils.parseMap(JSONUtils.GSON, new StringReader(configJson));
                if (root.get("mcpServers") instanceof Map<?, ?> servers) {
                    for (Map.Entry<?, ?> entry : servers.entrySet()) {
                        AIToolbox toolbox = createExternalToolbox(String.valueOf(entry.getKey()), (Map<String, Object>) entry.getValue());
                        if (toolbox != null) {
                            externalToolboxes.add(toolbox);
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.error("Error loading AI toolbox settings", e);
        }
    }

    @Nullable
    private String readConfiguration() throws IOException, GeneralSecurityException {
        Path encrypted = folder.resolve(CONFIG_FILE_ENCRYPTED);
        if (Files.exists(encrypted)) {
            byte[] data = Files.readAllBytes(encrypted);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(128, data, 0, 12));
            return new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
        }
        Path plain = folder.resolve(CONFIG_FILE);
        return Files.exists(plain) ? Files.readString(plain) : null;
    }

    private SecretKey getKey() throws IOException, GeneralSecurityException {
        Path keyFile = folder.resolve(KEY_FILE);
        if (!Files.exists(keyFile)) {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256);
            Files.write(keyFile, generator.generateKey().getEncoded());
        }
        return new SecretKeySpec(Files.readAllBytes(keyFile), "AES");
    }

    @Nullable
    private AIToolbox createExternalToolbox(@NotNull String id, @NotNull Map<String, Object> configuration) {
        String type = JSONUtils.getString(configuration, "type", "");
        for (Element element : PluginXml.elements(TOOLBOXES_POINT)) {
            if (element.getAttribute("type").equals(type)) {
                try {
                    return (AIToolbox) Class.forName(element.getAttribute("class"))
                        .getConstructor(AIToolboxManager.class, String.class, Map.class)
                        .newInstance(this, id, configuration);
                } catch (ReflectiveOperationException e) {
                    log.error("Cannot create toolbox '" + id + "'", e);
                    return null;
                }
            }
        }
        log.warn("No toolbox type registered for '" + type + "' (toolbox '" + id + "')");
        return null;
    }

    @Nullable
    public synchronized AIToolbox getToolbox(@NotNull String id) {
        return getAllToolboxes().stream().filter(t -> id.equals(t.getToolboxId())).findFirst().orElse(null);
    }

    @NotNull
    public synchronized List<AIToolbox> getAllToolboxes() {
        List<AIToolbox> result = new ArrayList<>();
        result.add(internalToolbox);
        result.addAll(externalToolboxes);
        return result;
    }

    @NotNull
    public List<AIFunctionCategoryDescriptor> getAllCategories() {
        return categories;
    }

    @NotNull
    public AIFunctionSettings getFunctionSettings() {
        return functionSettings;
    }

    public synchronized void saveFunctionSettings() throws DBException {
        Map<String, Object> toolboxes = new LinkedHashMap<>();
        functionSettings.getAllToolboxSettings().forEach((id, ts) -> toolboxes.put(id, Map.of(
            "enabled", ts.isEnabled(),
            "enabledFunctions", ts.getEnabledFunctions(),
            "disabledFunctions", ts.getDisabledFunctions(),
            "alwaysAllowedFunctions", ts.getAlwaysAllowedFunctions(),
            "askFunctions", ts.getAskFunctions())));
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("functionsEnabled", functionSettings.isFunctionsEnabled());
        root.put("mcpConfigEncrypted", functionSettings.isMcpConfigEncrypted());
        root.put("toolboxes", toolboxes);
        try {
            Files.createDirectories(folder);
            Files.writeString(folder.resolve(SETTINGS_FILE), JSONUtils.PRETTY.toJson(root));
        } catch (IOException e) {
            throw new DBException("Error saving AI function settings", e);
        }
    }

    /**
     * Stores the configurations of the given external toolboxes (replacing the stored ones), encrypted
     * if the function settings say so, and reloads the external toolboxes from them.
     */
    public synchronized void saveToolboxSettings(@NotNull List<? extends AIToolbox> toolboxes) throws DBException {
        Map<String, Object> servers = new LinkedHashMap<>();
        for (AIToolbox toolbox : toolboxes) {
            servers.put(toolbox.getToolboxId(), toolbox.getToolboxSettings());
        }
        byte[] json = JSONUtils.PRETTY.toJson(Map.of("mcpServers", servers)).getBytes(StandardCharsets.UTF_8);
        try {
            Files.createDirectories(folder);
            if (functionSettings.isMcpConfigEncrypted()) {
                byte[] iv = new byte[12];
                new SecureRandom().nextBytes(iv);
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec(128, iv));
                byte[] encrypted = cipher.doFinal(json);
                byte[] data = Arrays.copyOf(iv, iv.length + encrypted.length);
                System.arraycopy(encrypted, 0, data, iv.length, encrypted.length);
                Files.write(folder.resolve(CONFIG_FILE_ENCRYPTED), data);
                Files.deleteIfExists(folder.resolve(CONFIG_FILE));
            } else {
                Files.write(folder.resolve(CONFIG_FILE), json);
                Files.deleteIfExists(folder.resolve(CONFIG_FILE_ENCRYPTED));
            }
        } catch (IOException | GeneralSecurityException e) {
            throw new DBException("Error saving MCP toolbox configuration", e);
        }
        externalToolboxes.clear();
        for (AIToolbox toolbox : toolboxes) {
            AIToolbox external = createExternalToolbox(toolbox.getToolboxId(), toolbox.getToolboxSettings());
            if (external != null) {
                externalToolboxes.add(external);
            }
        }
    }

    /**
     * The host's own toolbox: the AI functions registered in plugin.xml.
     */
    private class InternalToolbox implements AIToolbox {
        private final List<AIFunctionDescriptor> functions = new ArrayList<>();

        @Override
        public String getToolboxId() {
            return INTERNAL_TOOLBOX_ID;
        }

        @Override
        public String getDisplayName() {
            return "Database";
        }

        @Override
        public String getDescription() {
            return "Functions of the application working with connections, editors and scripts";
        }

        @Override
        public boolean isEnabled() {
            return functionSettings.getToolboxSettings(this).isEnabled();
        }

        @Override
        public boolean isAccessible() {
            return true;
        }

        @Override
        public List<AIFunctionDescriptor> getSupportedFunctions(@NotNull AIFunctionPurpose purpose) {
            return functions;
        }

        @Override
        public AIFunctionResult callFunction(
            @NotNull AIFunctionContext functionContext,
            @NotNull AIFunctionDescriptor function,
            @NotNull Map<String, Object> arguments
        ) throws DBException {
            return ((AIFunctionInternalDescriptor) function).getFunction().callFunction(functionContext, arguments);
        }
    }
}
