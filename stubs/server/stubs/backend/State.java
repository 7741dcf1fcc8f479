// Stand-in for the app's backend (not the real one): its users, events, stored files and the
// texts and pushes it exchanges with the SMS gateway and the push service, all in memory. Every
// answer is computed from this state.
package stubs.backend;

import static stubs.backend.Wire.obj;

import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class State {

    /** The number users text "User ID: N" to; getPhoneNumberForRegistration gives it out. */
    static final String GATEWAY_NUMBER = "+15550000";
    static final String VIDEO_URL = "http://upload.videogreets.example/videos/";

    private static final Set<String> ACCESSES = Set.of("public", "individual", "selected_contacts");
    private static final DateTimeFormatter EVENT_DATE = DateTimeFormatter.ofPattern("yyyy-M-d H:mm");
    private static final Pattern USER_ID_TEXT = Pattern.compile("User ID:\\s*(\\d+)");

    private static final class User {
        final int id;
        final String phone;
        String code = "";
        String token = "";
        boolean smsArrived;
        String deviceId = "", fullname = "", birthday = "", locale = "", timezone = "", registrationId = "", avatar = "";
        /** The last synchronised address book: {digits, contact id} in the order sent. */
        List<String[]> book = new ArrayList<>();

        User(int id, String phone) {
            this.id = id;
            this.phone = phone;
        }

        String digits() {
            return State.digits(phone);
        }

        boolean active() {
            return !token.isEmpty();
        }

        /** This user's contact id for a number, "0" when it isn't in their book. */
        String contactId(String digits) {
            for (String[] entry : book) {
                if (entry[0].equals(digits)) {
                    return entry[1];
                }
            }
            return "0";
        }
    }

    private static final class Event {
        int id;
        int owner;
        String name, type, date, access, destDigits;
        /** The creator's contact id for the destination, as sent with createEvent. */
        String ownerContactId;
        Instant when;
        final Set<String> selected = new LinkedHashSet<>();
        final Set<Integer> hiddenBy = new LinkedHashSet<>();
        final Set<Integer> openedBy = new LinkedHashSet<>();
        /** Greeter user id to the name of their greeting video, in the order of first greeting. */
        final Map<Integer, String> greetings = new LinkedHashMap<>();
        String answer = "";
        boolean visible;

        /** The renderer isn't rebuilt: the greetings put together are the first greeter's video. */
        String generated() {
            return greetings.isEmpty() ? "" : greetings.values().iterator().next();
        }
    }

    private record Message(int id, Integer userId, String title, String text) {
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<Integer, Event> events = new LinkedHashMap<>();
    private final Map<Integer, Message> messages = new HashMap<>();
    private final Map<String, byte[]> videos = new HashMap<>();
    private final Map<String, byte[]> avatars = new HashMap<>();
    /** Every text the gateway sent or received: {from, to, text}. */
    private final List<String[]> texts = new ArrayList<>();
    /** Registration id to the push messages not yet delivered. */
    private final Map<String, List<String>> pushes = new HashMap<>();
    private int nextUser = 1;
    private int nextEvent = 1;
    private int nextMessage = 1;
    private int nextFile = 1;

    static String digits(String phone) {
        return phone == null ? "" : phone.replaceAll("[^0-9]", "");
    }

    private static int number(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Answers one action. A signed-in action with a wrong session answers "do_unlogin". */
    synchronized Map<String, Object> call(String action, Wire.Form f) {
        switch (action) {
            case "registerNewUser":
                return registerNewUser(f);
            case "getAccessToken":
                return getAccessToken(f);
            case "getPhoneNumberForRegistration":
                return users.containsKey(number(f.get("user_id")))
                        ? obj("result", 1, "phone_number", GATEWAY_NUMBER) : obj("result", 0);
            case "checkReceiveSmsForRegistration":
                return checkReceiveSms(f);
            case "registerUserdata":
                return registerUserdata(f);
            default:
                break;
        }
        User u = signedIn(f);
        if (u == null) {
            return obj("result", "do_unlogin");
        }
        return switch (action) {
            case "synchronizeContacts" -> synchronizeContacts(u, f);
            case "synchronizeEvents" -> synchronizeEvents(u);
            case "createEvent" -> createEvent(u, f);
            case "loadEventCounts" -> loadEventCounts(u, f);
            case "hideEvent" -> hideEvent(u, f);
            case "getShortUrlEventVideo" -> getShortUrl(u, f);
            case "setEventVideoVisibility" -> setVisible(u, f);
            case "getMessage" -> getMessage(u, f);
            case "updateProfile" -> updateProfile(u, f);
            case "deleteAccount" -> deleteAccount(u);
            case "uploadAvatar" -> uploadAvatar(u, f);
            case "saveVideo" -> saveVideo(u, f);
            case "saveAnswerVideo" -> saveAnswerVideo(u, f);
            default -> throw new IllegalArgumentException("unknown action " + action);
        };
    }

    // --- registration ---

    private Map<String, Object> registerNewUser(Wire.Form f) {
        String phone = f.get("phone_number").trim();
        if (digits(phone).length() < 6) {
            return obj("result", 0);
        }
        User u = userByDigits(digits(phone));
        if (u == null) {
            u = new User(nextUser++, phone);
            users.put(u.id, u);
        }
        u.deviceId = f.get("device_id");
        u.code = newCode(u.code);
        u.smsArrived = false;
        texts.add(new String[] {GATEWAY_NUMBER, u.phone, "Melrinex code: " + u.code});
        return obj("result", 1, "user_id", String.valueOf(u.id));
    }

    private Map<String, Object> getAccessToken(Wire.Form f) {
        User u = userByDigits(digits(f.get("phone_number")));
        if (u == null || u.code.isEmpty() || !u.code.equals(f.get("sms_code").trim())) {
            return obj("result", 0);
        }
        u.code = "";
        u.smsArrived = false;
        u.token = token();
        return obj("result", 1, "phone_number", u.digits(), "access_token", u.token, "user_id", String.valueOf(u.id));
    }

    private Map<String, Object> checkReceiveSms(Wire.Form f) {
        User u = users.get(number(f.get("user_id")));
        String phone = digits(f.get("phone_number"));
        if (u == null || !u.smsArrived || u.code.isEmpty() || (!phone.isEmpty() && !phone.equals(u.digits()))) {
            return obj("result", 0);
        }
        return obj("result", 1, "sms_code", u.code);
    }

    private Map<String, Object> registerUserdata(Wire.Form f) {
        User u = signedIn(f);
        if (u == null || f.get("fullname").trim().isEmpty()) {
            return obj("result", 0);
        }
        u.deviceId = f.get("device_id");
        u.fullname = f.get("fullname").trim();
        u.birthday = f.get("birthday");
        u.locale = f.get("locale");
        u.timezone = f.get("gmt_timezone");
        u.registrationId = f.get("registrationId");
        return obj("result", 1, "user_id", String.valueOf(u.id));
    }

    /** A text reaching the gateway: "User ID: N" from N's own phone confirms that phone. */
    synchronized void receiveText(String from, String to, String text) {
        texts.add(new String[] {from, to, text});
        Matcher m = USER_ID_TEXT.matcher(text);
        if (!digits(to).equals(digits(GATEWAY_NUMBER)) || !m.find()) {
            return;
        }
        User u = users.get(number(m.group(1)));
        if (u != null && u.digits().equals(digits(from))) {
            if (u.code.isEmpty()) {
                u.code = newCode("");
            }
            u.smsArrived = true;
        }
    }

    synchronized List<String> textsTo(String phone) {
        List<String> found = new ArrayList<>();
        for (String[] t : texts) {
            if (digits(t[1]).equals(digits(phone))) {
                found.add(t[2]);
            }
        }
        return found;
    }

    // --- contacts and events ---

    /** "contacts" holds "number|:|id|:|:|" entries, chained. */
    private Map<String, Object> synchronizeContacts(User u, Wire.Form f) {
        List<String[]> book = new ArrayList<>();
        for (String entry : f.get("contacts").split(Pattern.quote("|:|:|"))) {
            int sep = entry.lastIndexOf("|:|");
            if (sep > 0 && !digits(entry.substring(0, sep)).isEmpty()) {
                book.add(new String[] {digits(entry.substring(0, sep)), entry.substring(sep + 3).trim()});
            }
        }
        u.book = book;
        List<Object> found = new ArrayList<>();
        for (String[] entry : book) {
            User other = userByDigits(entry[0]);
            if (other != null && other != u && other.active()) {
                found.add(obj("contact_id", entry[1], "filename", other.avatar));
            }
        }
        return obj("result", 1, "users", found);
    }

    private Map<String, Object> synchronizeEvents(User u) {
        List<Object> list = new ArrayList<>();
        for (Event e : events.values()) {
            if (mayGreet(u, e) && !e.hiddenBy.contains(u.id)) {
                list.add(eventFor(u, e));
            }
        }
        return obj("result", 1, "events", list);
    }

    private Map<String, Object> createEvent(User u, Wire.Form f) {
        String name = f.get("event_name").trim();
        String type = f.get("event_type").trim();
        String access = f.get("event_access").trim();
        String dest = digits(f.get("destination_phone_number"));
        Instant when = eventTime(f.get("event_date").trim(), f.get("gmt").trim(), u);
        if (name.isEmpty() || type.isEmpty() || !ACCESSES.contains(access) || dest.isEmpty()
                || dest.equals(u.digits()) || when == null) {
            return obj("result", 0);
        }
        Event e = new Event();
        e.owner = u.id;
        e.name = name;
        e.type = type;
        e.date = f.get("event_date").trim();
        e.access = access;
        e.destDigits = dest;
        e.ownerContactId = f.get("contact_id").trim();
        e.when = when;
        if (access.equals("selected_contacts")) {
            for (String phone : f.all("selected_phone_numbers[]")) {
                if (!digits(phone).isEmpty()) {
                    e.selected.add(digits(phone));
                }
            }
            if (e.selected.isEmpty()) {
                return obj("result", 0);
            }
        }
        e.id = nextEvent++;
        events.put(e.id, e);
        User destUser = destinationOf(e);
        for (User other : users.values()) {
            if (other != u && other.active() && mayGreet(other, e)) {
                Map<String, Object> item = eventFor(other, e);
                item.put("user_avatar", destUser == null ? "" : destUser.avatar);
                if (access.equals("selected_contacts")) {
                    item.put("friends_contact_id", other.contactId(u.digits()));
                    item.put("friends_name", u.fullname);
                }
                push(other, obj("type", "new_events", "events", List.of(item)));
            }
        }
        return obj("result", 1, "event_id", e.id);
    }

    private Map<String, Object> loadEventCounts(User u, Wire.Form f) {
        Event e = events.get(number(f.get("event_id")));
        if (e == null || !(mayGreet(u, e) || isDestination(u, e))) {
            return obj("result", 0);
        }
        if (!isDestination(u, e)) {
            e.openedBy.add(u.id);
        }
        boolean shown = e.visible || isDestination(u, e);
        return obj("result", 1,
                "event_count_people_see", e.openedBy.size(),
                "event_count_recorded_videos", e.greetings.size(),
                "event_video", e.greetings.getOrDefault(u.id, ""),
                "event_answer_video", e.answer,
                "event_generated_video", shown ? e.generated() : "",
                "event_video_visible", e.visible ? 1 : 0,
                "can_sent_video", maySend(u, e) ? 1 : 0);
    }

    private Map<String, Object> hideEvent(User u, Wire.Form f) {
        Event e = events.get(number(f.get("event_id")));
        if (e == null || !(mayGreet(u, e) || isDestination(u, e))) {
            return obj("result", 0);
        }
        e.hiddenBy.add(u.id);
        return obj("result", 1);
    }

    private Map<String, Object> getShortUrl(User u, Wire.Form f) {
        Event e = events.get(number(f.get("event_id")));
        if (e == null || e.generated().isEmpty() || !(isDestination(u, e) || (e.visible && mayGreet(u, e)))) {
            return obj("result", 0);
        }
        return obj("result", 1, "short_url", VIDEO_URL + e.generated());
    }

    private Map<String, Object> setVisible(User u, Wire.Form f) {
        Event e = events.get(number(f.get("event_id")));
        if (e == null || !isDestination(u, e) || e.generated().isEmpty()) {
            return obj("result", 0);
        }
        if (!e.visible) {
            e.visible = true;
            for (User greeter : greeters(e)) {
                push(greeter, obj("type", "event_video_visible", "event", obj("event_id", e.id,
                        "contact_id", greeter.contactId(e.destDigits), "event_access", e.access,
                        "contact_name", u.fullname, "generated_video", e.generated(), "user_avatar", u.avatar)));
            }
        }
        return obj("result", 1);
    }

    // --- uploads ---

    private Map<String, Object> saveVideo(User u, Wire.Form f) {
        Event e = events.get(number(f.get("event_id")));
        Wire.Part file = f.file("image");
        if (e == null || file == null || !maySend(u, e)) {
            return obj("result", 0);
        }
        String name = "greeting_" + e.id + "_" + u.id + "_" + (nextFile++) + ".mp4";
        videos.put(name, file.bytes());
        boolean first = e.greetings.isEmpty();
        e.greetings.put(u.id, name);
        User dest = destinationOf(e);
        if (first && dest != null) {
            User owner = users.get(e.owner);
            Map<String, Object> item = obj("id", e.id, "user_avatar", owner == null ? "" : owner.avatar,
                    "event_name", e.name, "event_type", e.type, "event_access", e.access, "event_date", e.date,
                    "contact_id", owner == null ? "0" : dest.contactId(owner.digits()),
                    "event_video", e.generated(), "event_answer_video", e.answer);
            if (!e.access.equals("individual")) {
                // at the first greeting: its greeter, then the others who may greet
                List<User> taking = greeters(e);
                for (User other : users.values()) {
                    if (mayGreet(other, e) && !taking.contains(other)) {
                        taking.add(other);
                    }
                }
                List<Object> faces = new ArrayList<>();
                for (User greeter : taking) {
                    if (!greeter.avatar.isEmpty() && faces.size() < 3) {
                        faces.add(obj("avatar", greeter.avatar));
                    }
                }
                item.put("event_avatars", faces);
            }
            push(dest, obj("type", "new_video_for_you", "event", item));
        }
        return obj("result", 1, "local_filename", baseName(file.filename()), "filename", name);
    }

    private Map<String, Object> saveAnswerVideo(User u, Wire.Form f) {
        Event e = events.get(number(f.get("event_id")));
        Wire.Part file = f.file("image");
        if (e == null || file == null || !isDestination(u, e)) {
            return obj("result", 0);
        }
        String name = "answer_" + e.id + "_" + u.id + "_" + (nextFile++) + ".mp4";
        videos.put(name, file.bytes());
        e.answer = name;
        for (User greeter : greeters(e)) {
            push(greeter, obj("type", "answer_video", "event", obj("id", e.id, "event_name", e.name,
                    "event_type", e.type, "event_access", e.access, "event_date", e.date,
                    "contact_id", greeter.contactId(e.destDigits), "event_answer_video", e.answer,
                    "user_avatar", u.avatar)));
        }
        return obj("result", 1, "local_filename", baseName(file.filename()), "filename", name);
    }

    private Map<String, Object> uploadAvatar(User u, Wire.Form f) {
        Wire.Part file = f.file("image");
        if (file == null || file.bytes().length == 0) {
            return obj("result", 0);
        }
        u.avatar = "avatar_" + u.id + "_" + (nextFile++);
        avatars.put(u.avatar, file.bytes());
        return obj("result", 1);
    }

    synchronized byte[] video(String name) {
        return videos.get(name);
    }

    synchronized byte[] avatar(String name) {
        return avatars.get(name);
    }

    // --- profile and messages ---

    private Map<String, Object> updateProfile(User u, Wire.Form f) {
        if (f.get("fullname").trim().isEmpty()) {
            return obj("result", 0);
        }
        u.fullname = f.get("fullname").trim();
        u.birthday = f.get("birthday");
        return obj("result", 1);
    }

    private Map<String, Object> deleteAccount(User u) {
        users.remove(u.id);
        events.values().removeIf(e -> e.owner == u.id);
        return obj("result", 1);
    }

    private Map<String, Object> getMessage(User u, Wire.Form f) {
        Message m = messages.get(number(f.get("message_id")));
        if (m == null || (m.userId() != null && m.userId() != u.id)) {
            return obj("result", 0);
        }
        return obj("result", 1, "message_title", m.title(), "message_text", m.text());
    }

    /**
     * An operator's message to the user with this id or phone (everyone when both are empty),
     * announced by a new_message push. Returns the message id, or -1 when no such user exists.
     */
    synchronized int message(String userId, String phone, String title, String text, int blockDevice) {
        List<User> to = new ArrayList<>();
        if (!userId.isEmpty()) {
            to.add(users.get(number(userId)));
        } else if (!phone.isEmpty()) {
            to.add(userByDigits(digits(phone)));
        } else {
            to.addAll(users.values());
        }
        if (to.contains(null)) {
            return -1;
        }
        Integer addressee = userId.isEmpty() && phone.isEmpty() ? null : to.get(0).id;
        Message m = new Message(nextMessage++, addressee, title, text);
        messages.put(m.id(), m);
        for (User u : to) {
            push(u, obj("type", "new_message", "message_id", String.valueOf(m.id()), "block_device", blockDevice));
        }
        return m.id();
    }

    // --- pushes ---

    private void push(User u, Map<String, Object> message) {
        if (!u.registrationId.isEmpty()) {
            pushes.computeIfAbsent(u.registrationId, k -> new ArrayList<>()).add(Wire.json(message));
        }
    }

    /** The pushes waiting for this registration id, oldest first; they count as delivered. */
    synchronized List<String> takePushes(String registrationId) {
        List<String> waiting = pushes.remove(registrationId);
        return waiting == null ? List.of() : waiting;
    }

    // --- rules ---

    private User signedIn(Wire.Form f) {
        User u = users.get(number(f.get("user_id")));
        if (u == null || !u.active() || !u.token.equals(f.get("access_token"))
                || !u.digits().equals(digits(f.get("phone_number")))) {
            return null;
        }
        return u;
    }

    private User userByDigits(String digits) {
        for (User u : users.values()) {
            if (u.digits().equals(digits)) {
                return u;
            }
        }
        return null;
    }

    private User destinationOf(Event e) {
        User u = userByDigits(e.destDigits);
        return u != null && u.active() ? u : null;
    }

    private List<User> greeters(Event e) {
        List<User> list = new ArrayList<>();
        for (int id : e.greetings.keySet()) {
            User u = users.get(id);
            if (u != null) {
                list.add(u);
            }
        }
        return list;
    }

    private static boolean isDestination(User u, Event e) {
        return u.digits().equals(e.destDigits);
    }

    /**
     * Their own events, public events about a number in their book, selected_contacts events that
     * name them; never an event about themselves. Individual events are greeted by their creator.
     */
    private static boolean mayGreet(User u, Event e) {
        if (isDestination(u, e)) {
            return false;
        }
        return e.owner == u.id
                || (e.access.equals("public") && !u.contactId(e.destDigits).equals("0"))
                || (e.access.equals("selected_contacts") && e.selected.contains(u.digits()));
    }

    private static boolean maySend(User u, Event e) {
        return mayGreet(u, e) && Instant.now().isBefore(e.when);
    }

    /** The fields synchronizeEvents gives, as the viewer sees them. */
    private static Map<String, Object> eventFor(User viewer, Event e) {
        String contactId = viewer.contactId(e.destDigits);
        if (contactId.equals("0") && e.owner == viewer.id && !e.ownerContactId.isEmpty()) {
            contactId = e.ownerContactId;
        }
        return obj("id", e.id, "event_name", e.name, "event_type", e.type, "event_date", e.date,
                "event_access", e.access, "contact_id", contactId,
                "event_video", e.greetings.getOrDefault(viewer.id, ""));
    }

    /** "yyyy-M-d H:mm" at the creator's offset ("+03:00"), else their registered hours, else UTC. */
    private static Instant eventTime(String date, String gmt, User u) {
        ZoneOffset offset = ZoneOffset.UTC;
        try {
            offset = !gmt.isEmpty() ? ZoneOffset.of(gmt) : ZoneOffset.ofHours(Integer.parseInt(u.timezone.trim()));
        } catch (RuntimeException ignored) {
            // keeps UTC
        }
        try {
            return LocalDateTime.parse(date, EVENT_DATE).toInstant(offset);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String baseName(String filename) {
        return filename.substring(Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\')) + 1);
    }

    private String newCode(String old) {
        String code;
        do {
            code = String.valueOf(1000 + random.nextInt(9000));
        } while (code.equals(old));
        return code;
    }

    private String token() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            sb.append(String.format("%02x", random.nextInt(256)));
        }
        return sb.toString();
    }
}
