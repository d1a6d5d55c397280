/*
 * Stand-in replacement of the school diary web service, for local runs and tests.
 * DiaryState: the service's data, held in memory and seeded from stubs/server/seed.json.
 * Fields are plain and public so that tests can read and change the state directly.
 */
package diaryservice;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Clock;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DiaryState {

    public static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public static class SchoolYear { public String start; public String end; }
    public static class School { public long id; public String name; public boolean isNf; }
    public static class SchoolClass { public long id; public long schoolId; public String label; public int typeId; }

    /** An account (or a person without a login when email is null). Roles: 1 pupil, 2 parent, 4 teacher. */
    public static class User {
        public long glid;
        public String name, surname, email, password;
        public List<Integer> roles = new ArrayList<>();
        /** school id -> this account's user id at that school */
        public Map<Long, Long> schoolUserIds = new LinkedHashMap<>();
        public int gender;
        public String birthday = "";
        public boolean emailConfirmed = true;
        /** acceptance time of the privacy policy, null while not accepted */
        public String policyAccepted;
        public boolean notifications = true;
        /** last day of paid Plus, null if never paid */
        public String paidTill;
        public String phone = "", address = "", company = "", workTitle = "";
    }

    /** A pupil at a school; id is the child_id the app sends. */
    public static class Pupil {
        public long id, glid, schoolId, classId, cardNo;
        public String name, surname;
        public List<Long> parents = new ArrayList<>();
    }

    public static class Lesson { public long id, groupId, classId, teacher; public String label, level; }
    public static class ScheduleSlot { public long lesson; public String from, to; }
    public static class Schedule { public long classId; public List<List<ScheduleSlot>> days = new ArrayList<>(); }

    /** A mark; type 1 simple, 2 control work, 5 attendance. subject overrides the lesson label. */
    public static class Grade {
        public long id, pupil, lesson, teacher;
        public String date, grade, theme, updated, subject;
        public int type = 1;
    }

    public static class Remark { public long id, pupil, lesson; public String text, date, type; }
    /** A class work (type 1) or home work (type 2) of a lesson. */
    public static class Work { public long id, lesson, assistant; public int type; public String description, assignDate, finishDate; }
    public static class ControlWork { public long lesson; public String date, label, description; }
    /** A term mark set by the teacher (term 4: the mark after additional works); isk is a corrected mark, if any. */
    public static class TermMark { public long pupil, lesson; public int term; public String mark, isk; }

    /** A mail message; parent is the id it replies to (0 starts a thread). Flags hold user glids. */
    public static class Message {
        public long id, parent, sender, schoolId;
        public List<Long> recipients = new ArrayList<>();
        public String subject = "", text = "", created;
        public List<Long> files = new ArrayList<>();
        public List<Long> readBy = new ArrayList<>(), starredBy = new ArrayList<>(),
                deletedBy = new ArrayList<>(), purgedBy = new ArrayList<>(), notified = new ArrayList<>();
    }

    /** An attachment; its bytes come from base64, or else from content as UTF-8 text. */
    public static class Attachment {
        public long id;
        public String name, content, base64;
        public byte[] bytes() {
            return base64 != null ? Base64.getDecoder().decode(base64) : content.getBytes(StandardCharsets.UTF_8);
        }
    }

    public static class UserGroup { public long id, owner, schoolId; public String label; public List<Long> members = new ArrayList<>(); }
    /** An after-school (NF) group; pupils are pupil ids. */
    public static class NfGroup { public long id, schoolId, teacher; public String label; public List<Long> pupils = new ArrayList<>(); }
    public static class Attendance { public long groupId, glid; public String date, checkin, checkout; }
    public static class Absence { public long groupId, glid; public String date; }
    public static class Subscription { public String providerProductId, title, currency; public double amount; public int duration; }
    public static class Payment { public long glid; public String date, type, currency, orderId, productId; public double amount; }
    public static class Location { public long glid; public double lat, lng, accuracy; public String provider, date; }
    public static class Ticket { public long id, glid; public String subject, message, email, created; }

    public SchoolYear schoolYear;
    /** class type id -> terms, each [first day, last day] */
    public Map<Integer, List<List<String>>> terms = new LinkedHashMap<>();
    public Map<Integer, String> classTypes = new LinkedHashMap<>();
    public List<School> schools = new ArrayList<>();
    public List<SchoolClass> classes = new ArrayList<>();
    public List<User> users = new ArrayList<>();
    public List<Pupil> pupils = new ArrayList<>();
    public List<Lesson> lessons = new ArrayList<>();
    public List<Schedule> schedules = new ArrayList<>();
    public List<Grade> grades = new ArrayList<>();
    public List<Remark> remarks = new ArrayList<>();
    public List<Work> works = new ArrayList<>();
    public List<ControlWork> controlWorks = new ArrayList<>();
    public List<TermMark> termMarks = new ArrayList<>();
    public List<Message> messages = new ArrayList<>();
    public List<Attachment> attachments = new ArrayList<>();
    public List<UserGroup> userGroups = new ArrayList<>();
    public List<NfGroup> nfGroups = new ArrayList<>();
    public List<Attendance> attendance = new ArrayList<>();
    public List<Absence> absences = new ArrayList<>();
    public List<Subscription> subscriptions = new ArrayList<>();
    public List<Payment> payments = new ArrayList<>();
    public List<Location> locations = new ArrayList<>();
    public List<Ticket> tickets = new ArrayList<>();
    /** e-mails a password reset was asked for */
    public List<String> passwordResets = new ArrayList<>();
    public String policyText, recommendationsText, bannerHtml;
    /** the lowest app version the service lets in, answered as child_list's version */
    public String minAppVersion;
    /** The service's clock; tests may replace it. */
    public transient Clock clock = Clock.systemDefaultZone();

    public static DiaryState load(String path) throws IOException {
        Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
        try (Reader r = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8)) {
            DiaryState s = gson.fromJson(r, DiaryState.class);
            s.clock = Clock.systemDefaultZone();
            return s;
        }
    }

    public LocalDate today() { return LocalDate.now(clock); }
    public String now() { return LocalDateTime.now(clock).format(DATE_TIME); }

    /** The next free id after the highest one in the list. */
    public static long nextId(List<?> list) {
        long max = 0;
        for (Object o : list) {
            try { max = Math.max(max, o.getClass().getField("id").getLong(o)); } catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
        }
        return max + 1;
    }

    public User login(String email, String password) {
        if (email == null || password == null) return null;
        for (User u : users) if (u.email != null && u.email.equalsIgnoreCase(email.trim()) && u.password.equals(password)) return u;
        return null;
    }

    public User user(long glid) { for (User u : users) if (u.glid == glid) return u; return null; }
    public User userByEmail(String email) { for (User u : users) if (u.email != null && u.email.equalsIgnoreCase(email)) return u; return null; }
    public Pupil pupil(long id) { for (Pupil p : pupils) if (p.id == id) return p; return null; }
    public Pupil pupilByGlid(long glid) { for (Pupil p : pupils) if (p.glid == glid) return p; return null; }
    public School school(long id) { for (School s : schools) if (s.id == id) return s; return null; }
    public SchoolClass schoolClass(long id) { for (SchoolClass c : classes) if (c.id == id) return c; return null; }
    public Lesson lesson(long id) { for (Lesson l : lessons) if (l.id == id) return l; return null; }
    public Message message(long id) { for (Message m : messages) if (m.id == id) return m; return null; }
    public Attachment attachment(long id) { for (Attachment a : attachments) if (a.id == id) return a; return null; }
    public NfGroup nfGroup(long id) { for (NfGroup g : nfGroups) if (g.id == id) return g; return null; }

    /** First and last name of a person, whether an account or a pupil. */
    public String[] names(long glid) {
        User u = user(glid);
        if (u != null) return new String[]{u.name, u.surname};
        Pupil p = pupilByGlid(glid);
        return p != null ? new String[]{p.name, p.surname} : null;
    }

    public String fullName(long glid) {
        String[] n = names(glid);
        return n == null ? "" : (n[0] + " " + n[1]).trim();
    }

    public String typeLabel(long glid) {
        User u = user(glid);
        if (u == null) return "Pupil";
        return u.roles.contains(4) ? "Teacher" : u.roles.contains(2) ? "Parent" : "Pupil";
    }

    /** The pupils an account sees: its children, and itself when it is a pupil. */
    public List<Pupil> children(User u) {
        List<Pupil> list = new ArrayList<>();
        for (Pupil p : pupils) if (p.glid == u.glid || p.parents.contains(u.glid)) list.add(p);
        return list;
    }

    /** Last day of Plus for a person: their own payments, and for a pupil also their parents'. */
    public LocalDate plusTill(long glid) {
        LocalDate till = null;
        List<Long> payers = new ArrayList<>();
        payers.add(glid);
        Pupil p = pupilByGlid(glid);
        if (p != null) payers.addAll(p.parents);
        for (long g : payers) {
            User u = user(g);
            if (u != null && u.paidTill != null) {
                LocalDate d = LocalDate.parse(u.paidTill);
                if (till == null || d.isAfter(till)) till = d;
            }
        }
        return till;
    }

    /** Seconds of Plus left for a person, 0 when none. */
    public long plusSecondsLeft(long glid) {
        LocalDate till = plusTill(glid);
        if (till == null) return 0;
        long left = java.time.Duration.between(LocalDateTime.now(clock), till.plusDays(1).atStartOfDay()).getSeconds();
        return Math.max(0, left);
    }

    /** The thread's first message. */
    public Message root(Message m) {
        while (m.parent != 0 && message(m.parent) != null) m = message(m.parent);
        return m;
    }

    /** All messages of a thread, in creation order. */
    public List<Message> thread(Message root) {
        List<Message> list = new ArrayList<>();
        for (Message m : messages) if (root(m) == root) list.add(m);
        return list;
    }

    public boolean takesPart(long glid, Message root) {
        for (Message m : thread(root)) if (m.sender == glid || m.recipients.contains(glid)) return true;
        return false;
    }
}
