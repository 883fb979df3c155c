package com.dratara.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Pure invariants for the client communications screen. */
final class CommunicationsModel {
    private static final String UUID =
            "[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}";

    record Contact(String id, String name, String email) {
        String label() {
            return email.isBlank() || name.equals(email) ? name : name + " · " + email;
        }
    }

    static boolean validId(String id) { return id != null && id.matches(UUID); }

    static List<Contact> contacts(JSONArray source) {
        if (source == null) return List.of();
        if (source.length() > 10_000) throw new IllegalArgumentException("Contact response is too large");
        List<Contact> contacts = new ArrayList<>(); Set<String> seen = new HashSet<>();
        for (int i = 0; i < source.length(); i++) {
            JSONObject object = source.optJSONObject(i); if (object == null) continue;
            String id = object.optString("accountId"), email = object.optString("email");
            String name = object.optString("displayName");
            if (!id.matches(UUID) || !seen.add(id) || name.length() > 120
                    || email.length() > 320) continue;
            contacts.add(new Contact(id, name.isBlank() ? email : name, email));
        }
        return List.copyOf(contacts);
    }

    static List<Contact> filter(List<Contact> contacts, String query) {
        String normalized = Objects.toString(query, "").strip().toLowerCase(Locale.ROOT);
        return Collections.unmodifiableList(contacts.stream()
                .filter(contact -> contact.label().toLowerCase(Locale.ROOT).contains(normalized))
                .collect(java.util.stream.Collectors.toList()));
    }

    static boolean poll(boolean screenActive, boolean operationInFlight,
            String conversationId, boolean credentialGenerationCurrent) {
        return screenActive && !operationInFlight && credentialGenerationCurrent
                && conversationId != null && !conversationId.isEmpty();
    }

    enum ResumeAction { SIGN_IN, COMPANIES, CHAT, CONTACTS }

    enum BackAction { CONTACTS, LEAVE }

    static ResumeAction resume(boolean sameAccount, boolean hasCompanies, boolean hasCompany,
            boolean chatLoaded, boolean hasConversation) {
        if (!sameAccount) return ResumeAction.SIGN_IN;
        if (!hasCompanies || !hasCompany) return ResumeAction.COMPANIES;
        return chatLoaded && hasConversation ? ResumeAction.CHAT : ResumeAction.CONTACTS;
    }

    /** Navigation is blocked while an operation is pending. */
    static boolean canNavigate(boolean operationInFlight) {
        return !operationInFlight;
    }

    static BackAction back(boolean chatScreen, boolean pendingSend) {
        return chatScreen && !pendingSend ? BackAction.CONTACTS : BackAction.LEAVE;
    }

    /** A result targets this screen only while the screen and requested account are both current. */
    static boolean currentRequest(boolean activeForeground, long requestGeneration,
            long currentGeneration, boolean credentialGenerationCurrent, boolean accountUnchanged) {
        return activeForeground && requestGeneration == currentGeneration
                && credentialGenerationCurrent && accountUnchanged;
    }

    /** Only a 4xx other than 408, 425 and 429 counts as a definite rejection. */
    static boolean definitelyRejected(int statusCode) {
        return statusCode >= 400 && statusCode < 500 && statusCode != 408
                && statusCode != 425 && statusCode != 429;
    }

    /** A send rejection counts only while the send is still pending. */
    static boolean definitelyRejectedSend(boolean pending, int statusCode) {
        return pending && definitelyRejected(statusCode);
    }

    static boolean validMessageBody(String body) {
        return body != null && !body.isBlank() && body.length() <= 4000 && body.indexOf('\u0000') < 0;
    }

    static void validateRequest(String companyId, String operation, JSONObject body, java.util.Map<String, String> query)
            throws Exception {
        if (companyId == null || !companyId.matches(UUID)) {
            throw new IllegalArgumentException("Invalid company");
        }
        boolean mutation = body != null;
        if (!(mutation ? Set.of("conversations", "messages")
                : Set.of("contacts", "messages")).contains(operation)) {
            throw new IllegalArgumentException("Unsupported chat request");
        }
        if (query == null || !Set.of("conversationId", "latest").containsAll(query.keySet())) {
            throw new IllegalArgumentException("Invalid chat query");
        }
        if (mutation) {
            if (!query.isEmpty()
                    || body.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8).length > 32_768) {
                throw new IllegalArgumentException("Invalid chat payload");
            }
            if (body.has("companyId") && !companyId.equals(body.getString("companyId"))) {
                throw new IllegalArgumentException("Foreign company payload");
            }
            if (operation.equals("conversations")) {
                if (!Set.of("DIRECT", "TEAM").contains(body.optString("kind"))) {
                    throw new IllegalArgumentException("Invalid conversation kind");
                }
                if (body.optString("kind").equals("DIRECT")
                        && !validId(body.optString("accountId"))) {
                    throw new IllegalArgumentException("Invalid contact");
                }
            } else if (!validId(body.optString("conversationId"))
                    || !validId(body.optString("clientMessageId"))
                    || !validMessageBody(body.optString("body"))) {
                throw new IllegalArgumentException("Invalid message");
            }
        } else if (operation.equals("messages")) {
            if (!validId(Objects.toString(query.get("conversationId"), ""))
                    || !"true".equals(query.get("latest"))) {
                throw new IllegalArgumentException("Invalid conversation query");
            }
        } else if (!query.isEmpty()) {
            throw new IllegalArgumentException("Invalid contacts query");
        }
    }

    private CommunicationsModel() {}
}
