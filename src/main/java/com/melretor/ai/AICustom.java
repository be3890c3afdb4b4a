package com.melretor.ai;

import com.melretor.IDVariant;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * AICustom - Manages custom tool integration between applications and AI.
 *
 */
public class AICustom implements Serializable {
    /** Reference to parent AI instance */
    protected AI iAI;

    /** Instantiated custom tool objects, keyed by className */
    private HashMap<String, AICustomTool> instances;

    /** Documentation JSON strings for each custom tool, keyed by className */
    private HashMap<String, String> documentations;

    /** Set of activated tool class names */
    private HashSet<String> enabledTools;

    /**
     * Creates a new AICustom instance.
     *
     * @param ai
     *            The parent AI instance
     */
    public AICustom(AI ai) {
        this.instances = new HashMap<>();
        this.documentations = new HashMap<>();
        this.enabledTools = new HashSet<>();
        this.iAI = ai;
    }

    /**
     * Registers a custom tool instance with its documentation.
     * The instance is stored and init() is called. Tool is NOT activated.
     * Use activateTool() to expose specific tools to the AI.
     *
     * @param instance
     *            The custom tool instance
     * @param jsonDoc
     *            Documentation JSON string in IDF format for the tool
     */
    public void registerTool(AICustomTool instance, String jsonDoc) {
        if (instance == null) {
            iAI.MainFrm.DTTObj.AddMsg(2, "",
                    0, "AICustom.registerTool", "Cannot register null instance");
            return;
        }

        String className = instance.getClass().getSimpleName();

        // Store instance
        instances.put(className, instance);

        // Store documentation
        if (jsonDoc != null && !jsonDoc.isEmpty()) {
            documentations.put(className, jsonDoc);
        }

        // Hand it the application, then call init
        instance.SetMainFrm(iAI.MainFrm, null);
        try {
            instance.init();
        } catch (Exception e) {
            iAI.MainFrm.DTTObj.AddException("", "AICustom.registerTool",
                    "Error initializing custom tool: " + className, e);
        }

        iAI.MainFrm.DTTObj.AddMsg(3, "", 0,
                "AICustom.registerTool", "Registered custom tool: " + className);
    }

    /**
     * Activates a custom tool to be exposed to the AI.
     * The tool is added to enabledTools, whether or not it is already registered.
     *
     * @param className
     *            The class name of the tool to activate
     * @return always true
     */
    public boolean activateTool(String className) {
        enabledTools.add(className);

        iAI.MainFrm.DTTObj.AddMsg(3, "", 0,
                "AICustom.activateTool", "Activated custom tool: " + className
                        + " (will be available after registration)");

        return true;
    }

    /**
     * Deactivates a custom tool so it's no longer exposed to the AI.
     *
     * @param className
     *            The class name of the tool to deactivate
     */
    public void deactivateTool(String className) {
        enabledTools.remove(className);
    }

    /**
     * Checks if a tool is currently activated.
     *
     * @param className
     *            The class name of the tool to check
     * @return true if the tool is activated
     */
    public boolean isToolActivated(String className) {
        return enabledTools.contains(className);
    }

    /**
     * HTTP handler for custom tool requests.
     * Routes to the appropriate tool based on request type.
     *
     * @param action
     *            The action type (e.g., "ai_custom", "ai_custom_event")
     * @param jsonBody
     *            The JSON request body
     * @return JSON response string, or null if action is not handled
     */
    public String HandleHttpRequest(String action, String jsonBody) {
        switch (action) {
            case "ai_custom":
                return handleAiCustom(jsonBody);
            case "ai_custom_event":
                return handleAiCustomEvent(jsonBody);
            default:
                return null;
        }
    }

    /**
     * Handles ai_custom action - invokes a method on a custom tool.
     *
     * Expected JSON body:
     * {
     *     "className": "ClassName",
     *     "command": "functionName",
     *     ...other request object properties, they should match the method parameter names
     * }
     *
     * @param jsonBody
     *            The JSON request body
     * @return JSON response with result or error
     */
    private String handleAiCustom(String jsonBody) {
        String className = null;
        String command = null;

        try {
            // Extract className and command
            className = AIUtils.extractJsonString(jsonBody, "className");
            command = AIUtils.extractJsonString(jsonBody, "command");

            if (className == null || className.isEmpty()) {
                return "{\"success\":false,\"error\":\"Missing className parameter\"}";
            }
            if (command == null || command.isEmpty()) {
                return "{\"success\":false,\"error\":\"Missing command parameter\"}";
            }

            iAI.MainFrm.DTTObj.AddMsg(3, "", 0,
                    "AICustom.handleAiCustom", "Executing: " + className + "." + command);

            // Find the tool instance
            AICustomTool instance = instances.get(className);
            if (instance == null) {
                return "{\"success\":false,\"error\":\"Custom tool not found: "
                        + AIUtils.escapeJson(className) + "\"}";
            }

            // Find the method
            Method method = findMethod(instance, command);
            if (method == null) {
                return "{\"success\":false,\"error\":\"Method not found: "
                        + AIUtils.escapeJson(command) + " in " + AIUtils.escapeJson(className) + "\"}";
            }

            // Invoke the method
            Object result = invokeMethod(instance, method, jsonBody);

            return buildSuccessResponse(result);

        } catch (Exception e) {
            iAI.MainFrm.DTTObj.AddException("", "AICustom.handleAiCustom",
                    "Error executing " + className + "." + command, e);
            return "{\"success\":false,\"error\":\"" + AIUtils.escapeJson(e.getMessage()) + "\"}";
        }
    }

    /**
     * Handles ai_custom_event action - invokes an AICustomTool lifecycle event.
     * Calls the corresponding event method directly on the custom tool instance.
     *
     * Expected JSON body:
     * {
     *     "className": "ClassName",
     *     "eventName": "getEphemeralRules|compressContent|createToolMessage",
     *     ...event-specific parameters
     * }
     *
     * @param jsonBody
     *            The JSON request body
     * @return JSON response with result or error
     */
    private String handleAiCustomEvent(String jsonBody) {
        String className = null;
        String eventName = null;

        try {
            // Extract className and eventName
            className = AIUtils.extractJsonString(jsonBody, "className");
            eventName = AIUtils.extractJsonString(jsonBody, "eventName");

            if (className == null || className.isEmpty()) {
                return "{\"success\":false,\"error\":\"Missing className parameter\"}";
            }
            if (eventName == null || eventName.isEmpty()) {
                return "{\"success\":false,\"error\":\"Missing eventName parameter\"}";
            }

            // Find the custom tool instance
            AICustomTool instance = instances.get(className);
            if (instance == null) {
                return "{\"success\":false,\"error\":\"Custom tool not found: "
                        + AIUtils.escapeJson(className) + "\"}";
            }

            // Call the appropriate event method
            IDVariant result = new IDVariant();

            switch (eventName) {
                case "getEphemeralRules": {
                    String command = AIUtils.extractJsonString(jsonBody, "command");
                    instance.OnGetEphemeralRules(new IDVariant(command), result);
                    break;
                }
                case "compressContent": {
                    String content = AIUtils.extractJsonString(jsonBody, "content");
                    String command = AIUtils.extractJsonString(jsonBody, "command");
                    instance.OnCompressContent(new IDVariant(content), new IDVariant(command), result);
                    break;
                }
                case "createToolMessage": {
                    String command = AIUtils.extractJsonString(jsonBody, "command");
                    instance.OnCreateToolMessage(new IDVariant(command), new IDVariant(jsonBody), result);
                    break;
                }
                default: {
                    return "{\"success\":false,\"error\":\"Unknown event: " + AIUtils.escapeJson(eventName) + "\"}";
                }
            }

            // Check if event was implemented (result still of the empty type 0)
            if (result.Type == 0) {
                return "{\"success\":false,\"notImplemented\":true}";
            }

            return buildSuccessResponse(result.stringValue());

        } catch (Exception e) {
            iAI.MainFrm.DTTObj.AddException("", "AICustom.handleAiCustomEvent",
                    "Error handling event " + eventName + " for " + className, e);
            return "{\"success\":false,\"error\":\"" + AIUtils.escapeJson(e.getMessage()) + "\"}";
        }
    }

    /**
     * Finds a public method by name in the tool instance.
     * Methods declared by Object or AICustomTool are ignored.
     *
     * @param instance
     *            The tool instance
     * @param methodName
     *            The method name to find
     * @return The Method, or null if not found
     */
    private Method findMethod(AICustomTool instance, String methodName) {
        Class<?> clazz = instance.getClass();

        for (Method method : clazz.getMethods()) {
            if (method.getName().equals(methodName)) {
                // Skip methods from Object and from the AICustomTool base class
                Class<?> declaringClass = method.getDeclaringClass();
                if (declaringClass == Object.class || declaringClass == AICustomTool.class) {
                    continue;
                }

                return method;
            }
        }

        return null;
    }

    /**
     * Invokes a method on the tool instance with arguments from JSON.
     *
     * @param instance
     *            The tool instance
     * @param method
     *            The method to invoke
     * @param jsonBody
     *            The full JSON body (for extracting parameters)
     * @return The method result
     * @throws Exception
     *             if invocation fails
     */
    private Object invokeMethod(AICustomTool instance, Method method, String jsonBody) throws Exception {
        Parameter[] params = method.getParameters();
        Object[] args = new Object[params.length];

        iAI.MainFrm.DTTObj.AddMsg(3, "", 0,
                    "AICustom.invokeMethod", "jsonBody: " + (jsonBody.length() > 500 ? jsonBody.substring(0, 500) + "..." : jsonBody));

        // Extract each parameter from JSON by name
        for (int i = 0; i < params.length; i++) {
            String paramName = params[i].getName();
            Class<?> paramType = params[i].getType();

            // Extract parameter value from JSON
            String strValue = AIUtils.extractJsonString(jsonBody, paramName);

            // Convert based on target type
            args[i] = convertValue(strValue, paramType);
        }

        return method.invoke(instance, args);
    }

    /**
     * Converts a string value to the appropriate type.
     * Numeric values are parsed without prior validation.
     *
     * @param value
     *            String value from params (may be null)
     * @param targetType
     *            Target parameter type
     * @return Converted value
     */
    private Object convertValue(String value, Class<?> targetType) {
        if (value == null) {
            if (targetType == IDVariant.class) {
                return new IDVariant();
            }
            return null;
        }

        // IDVariant built from the string value
        if (targetType == IDVariant.class) {
            return new IDVariant(value);
        }

        // String
        if (targetType == String.class) {
            return value;
        }

        // Integer types
        if (targetType == int.class || targetType == Integer.class) {
            return Integer.parseInt(value);
        }

        // Long types
        if (targetType == long.class || targetType == Long.class) {
            return Long.parseLong(value);
        }

        // Double types
        if (targetType == double.class || targetType == Double.class) {
            return Double.parseDouble(value);
        }

        // Float types
        if (targetType == float.class || targetType == Float.class) {
            return Float.parseFloat(value);
        }

        // Boolean types
        if (targetType == boolean.class || targetType == Boolean.class) {
            return Boolean.parseBoolean(value);
        }

        // Default: return string
        return value;
    }

    /**
     * Builds the success response JSON with result.
     *
     * @param result
     *            The result object (can be null for void methods)
     * @return JSON response string
     */
    private String buildSuccessResponse(Object result) {
        StringBuilder response = new StringBuilder();
        response.append("{\"success\":true");

        if (result != null) {
            response.append(",\"result\":");

            if (result instanceof String) {
                String strResult = (String) result;
                // If it looks like JSON (starts with { or [), pass it through raw
                if ((strResult.startsWith("{") && strResult.endsWith("}"))
                    || (strResult.startsWith("[") && strResult.endsWith("]"))) {
                    response.append(strResult);
                } else {
                    // Otherwise, it's a regular string - quote it
                    response.append("\"").append(AIUtils.escapeJson(strResult)).append("\"");
                }
            } else if (result instanceof Number) {
                response.append(result.toString());
            } else if (result instanceof Boolean) {
                response.append(result.toString());
            } else {
                // For other types, convert to string and quote
                response.append("\"").append(AIUtils.escapeJson(result.toString())).append("\"");
            }
        } else {
            response.append(",\"result\":null");
        }

        response.append("}");
        return response.toString();
    }

    /**
     * Builds the customTools JSON for tools config.
     * Contains documentation for all activated custom tools.
     *
     * @return JSON string for customTools array, or null if no activated custom tools have documentation
     */
    public String buildCustomToolsConfigJson() {
        if (enabledTools.isEmpty()) {
            return null;
        }

        StringBuilder json = new StringBuilder();
        json.append("\"customTools\":[");
        boolean first = true;

        for (Map.Entry<String, String> entry : documentations.entrySet()) {
            String className = entry.getKey();

            // Only include activated tools
            if (!enabledTools.contains(className)) {
                continue;
            }

            if (!first) {
                json.append(",");
            }
            first = false;

            // Merge className and documentation (IDF format)
            String doc = entry.getValue();
            if (doc.startsWith("{")) {
                json.append("{\"isIDF\":true,\"className\":\"").append(AIUtils.escapeJson(className)).append("\",");
                json.append(doc.substring(1)); // Skip opening brace, merge content
            } else {
                // Otherwise wrap the documentation in an object with the className
                json.append("{\"isIDF\":true,\"className\":\"").append(AIUtils.escapeJson(className)).append("\",");
                json.append("\"documentation\":").append(doc).append("}");
            }
        }

        json.append("]");
        if (first) {
            // No custom tools were added (all were skipped)
            return null;
        }
        return json.toString();
    }

    /**
     * Cleans up all registered custom tools.
     * Calls dispose() on each tool instance.
     */
    public void dispose() {
        for (AICustomTool instance : instances.values()) {
            try {
                instance.dispose();
            } catch (Exception e) {
                iAI.MainFrm.DTTObj.AddException("", "AICustom.dispose",
                        "Error disposing custom tool", e);
            }
        }
        instances.clear();
        documentations.clear();
    }
}
