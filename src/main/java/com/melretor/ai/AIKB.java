package com.melretor.ai;

import java.io.File;
import java.io.Serializable;
import java.util.Locale;

/**
 * AIKB - Manages knowledge base integration with AI Agent.
 *
 */
public class AIKB implements Serializable {
    /** Reference to parent AI instance */
    protected AI iAI;

    /**
     * Creates a new AIKB instance.
     *
     * @param ai
     *            The parent AI instance
     */
    public AIKB(AI ai) {
        this.iAI = ai;
    }

    /**
     * Adds a document to a knowledge base group.
     *
     * @param groupName
     *            The knowledge base group name
     * @param documentName
     *            The document name
     * @param content
     *            The path of a local file inside the application directory
     * @return true if document was added successfully
     */
    public boolean addDocument(String groupName, String documentName, String content) {
        if (groupName == null || groupName.isEmpty() || documentName == null || documentName.isEmpty()
                || content == null || content.isEmpty()) {
            iAI.MainFrm.DTTObj.AddMsg(2, "", 0,
                    "AIKB.addDocument", "groupName, documentName and content are required");
            return false;
        }

        // Resolve the local file path and convert it to a URL
        try {
            File file = new File(content);

            // Also try relative to application root (for paths starting with /)
            if (!file.exists() || !file.isFile()) {
                String trimmed = content.startsWith("/") ? content.substring(1) : content;
                File resolved = new File(iAI.MainFrm.RealPath, trimmed);
                if (resolved.exists() && resolved.isFile()) {
                    file = resolved;
                }
            }

            if (file.exists() && file.isFile()) {
                // File exists - verify it's within the application directory
                String normalizedPath = file.getCanonicalPath().replace("\\", "/");
                String normalizedAppPath = new File(iAI.MainFrm.RealPath).getCanonicalPath().replace("\\", "/");
                if (!normalizedAppPath.endsWith("/")) {
                    normalizedAppPath += "/";
                }

                if (normalizedPath.toLowerCase(Locale.ROOT).startsWith(normalizedAppPath.toLowerCase(Locale.ROOT))) {
                    // File is within application directory - convert to URL
                    String appBaseUrl = iAI.buildAppBaseUrl();
                    if (appBaseUrl != null) {
                        String relativePath = normalizedPath.substring(normalizedAppPath.length());
                        // Ensure no double slash
                        if (relativePath.startsWith("/")) {
                            relativePath = relativePath.substring(1);
                        }
                        content = appBaseUrl + relativePath;
                    } else {
                        iAI.MainFrm.DTTObj.AddMsg(2, "",
                                0, "AIKB.addDocument",
                                "Cannot build application URL for file: " + content);
                        return false;
                    }
                } else {
                    iAI.MainFrm.DTTObj.AddMsg(2, "", 0,
                            "AIKB.addDocument", "File path is outside application directory: " + content);
                    return false;
                }
            } else {
                iAI.MainFrm.DTTObj.AddMsg(2, "", 0,
                        "AIKB.addDocument", "File not found: " + content);
                return false;
            }
        } catch (Exception e) {
            iAI.MainFrm.DTTObj.AddException("", "AIKB.addDocument", "Error resolving file path", e);
        }

        StringBuilder pars = new StringBuilder();
        pars.append("{\"groupName\":\"");
        pars.append(AIUtils.escapeJson(groupName));
        pars.append("\",\"documentName\":\"");
        pars.append(AIUtils.escapeJson(documentName));
        pars.append("\",\"content\":\"");
        pars.append(AIUtils.escapeJson(content));
        pars.append("\"}");

        String result = iAI.SendCommand("kb_add_document", pars.toString());
        return result != null && result.contains("\"success\":true");
    }

    /**
     * Deletes a document from a knowledge base group.
     *
     * @param groupName
     *            The knowledge base group name
     * @param documentName
     *            The document name
     * @return true if document was deleted successfully
     */
    public boolean deleteDocument(String groupName, String documentName) {
        StringBuilder pars = new StringBuilder();
        pars.append("{\"groupName\":\"");
        pars.append(AIUtils.escapeJson(groupName));
        pars.append("\",\"documentName\":\"");
        pars.append(AIUtils.escapeJson(documentName));
        pars.append("\"}");

        String result = iAI.SendCommand("kb_delete_document", pars.toString());
        return result != null && result.contains("\"success\":true");
    }

    /**
     * Sets which knowledge base groups to use.
     *
     * @param groups
     *            Comma-separated list of group names (e.g., "group1, group2"),
     *            or "*" for all groups, or null/empty to clear
     * @return true if groups were set successfully
     */
    public boolean setGroups(String groups) {
        StringBuilder pars = new StringBuilder();

        if (groups == null || groups.isEmpty()) {
            pars.append("{\"groups\":null}");
        } else if ("*".equals(groups.trim())) {
            pars.append("{\"groups\":\"*\"}");
        } else {
            // Split by comma and build array
            String[] names = groups.split(",");
            pars.append("{\"groups\":[");
            for (int i = 0; i < names.length; i++) {
                if (i > 0) {
                    pars.append(",");
                }
                pars.append("\"");
                pars.append(AIUtils.escapeJson(names[i].trim()));
                pars.append("\"");
            }
            pars.append("]}");
        }

        String result = iAI.SendCommand("kb_set_groups", pars.toString());
        return result != null && result.contains("\"success\":true");
    }

    /**
     * Searches the knowledge base for relevant documents.
     *
     * @param groupName
     *            The knowledge base group name, or "*" for all groups
     * @param query
     *            The search query
     * @param numResults
     *            Number of results to return (3 if not positive)
     * @return The "results" value of the response, or empty string
     */
    public String search(String groupName, String query, int numResults) {
        if (query == null || query.isEmpty()) {
            iAI.MainFrm.DTTObj.AddMsg(2, "", 0,
                    "AIKB.search", "query is required");
            return "";
        }

        StringBuilder pars = new StringBuilder();
        pars.append("{\"groupName\":\"");
        pars.append(AIUtils.escapeJson(groupName != null ? groupName : "*"));
        pars.append("\",\"query\":\"");
        pars.append(AIUtils.escapeJson(query));
        pars.append("\",\"numResults\":");
        pars.append(numResults > 0 ? numResults : 3);
        pars.append("}");

        String result = iAI.SendCommand("kb_search", pars.toString());
        if (result != null && result.contains("\"success\":true")) {
            String content = AIUtils.extractJsonString(result, "results");
            return (content != null) ? content : "";
        }
        return "";
    }

    /**
     * Searches the knowledge base for relevant documents (convenience overload).
     * Uses default numResults=3.
     *
     * @param groupName
     *            The knowledge base group name, or "*" for all groups
     * @param query
     *            The search query
     * @return Search results
     */
    public String search(String groupName, String query) {
        return search(groupName, query, 3);
    }

    /**
     * Searches all knowledge base groups for relevant documents.
     * Uses "*" as groupName and default numResults=3.
     *
     * @param query
     *            The search query
     * @return Search results
     */
    public String search(String query) {
        return search("*", query, 3);
    }

    /**
     * Adds a new knowledge base group.
     *
     * @param name
     *            The knowledge base group name
     * @param description
     *            The group description
     * @return true if group was created successfully
     */
    public boolean addGroup(String name, String description) {
        StringBuilder pars = new StringBuilder();
        pars.append("{\"name\":\"");
        pars.append(AIUtils.escapeJson(name));
        pars.append("\"");
        if (description != null && !description.isEmpty()) {
            pars.append(",\"description\":\"");
            pars.append(AIUtils.escapeJson(description));
            pars.append("\"");
        }
        pars.append("}");

        String result = iAI.SendCommand("kb_add_group", pars.toString());
        return result != null && result.contains("\"success\":true");
    }

    /**
     * Deletes a knowledge base group.
     *
     * @param name
     *            The knowledge base group name
     * @return true if group was deleted successfully
     */
    public boolean deleteGroup(String name) {
        StringBuilder pars = new StringBuilder();
        pars.append("{\"name\":\"");
        pars.append(AIUtils.escapeJson(name));
        pars.append("\"}");

        String result = iAI.SendCommand("kb_delete_group", pars.toString());
        return result != null && result.contains("\"success\":true");
    }
}
