/*
 * Stand-in replacement of the school diary web service, for local runs and tests.
 * DiaryActions: every action the app sends, each answer computed from DiaryState and the request,
 * in the forms the app's parsers read (see shared/code-map/api.md).
 */
package diaryservice;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import diaryservice.DiaryServer.Part;
import diaryservice.DiaryServer.Reply;
import diaryservice.DiaryServer.Req;
import diaryservice.DiaryState.*;

class DiaryActions {

    /** A refused request; shown as an envelope status, a raw {"error":"<status>"}, or an HTTP code. */
    static class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** Legacy actions answered with a bare payload; their errors are {"error":"<code>"}. */
    private static final List<String> RAW = Arrays.asList("child_list", "get_marks_days", "child_schedule",
            "child_lessons", "control_works", "pupil_term", "child_rating", "class_works", "home_works");
    private static final String[] DAYS = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday"};

    private final DiaryState st;
    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    DiaryActions(DiaryState state) {
        this.st = state;
    }

    Reply handle(Req r) {
        synchronized (st) {
            try {
                return dispatch(r);
            } catch (Fail f) {
                if (r.action.equals("get_user_banner")) return html("");
                if (r.action.equals("get_attachment_content")) return new Reply(f.status, "text/plain", new byte[0]);
                // A refused login answers an error key of the app's own table, so its text is shown.
                if (r.service.equals("ws_phone") && RAW.contains(r.action)) return json(map("error", r.action.equals("child_list") ? "errMessageConnect" : String.valueOf(f.status)));
                return env(f.status, f.getMessage(), null);
            }
        }
    }

    private Reply dispatch(Req r) {
        switch (r.service + "/" + r.action) {
            case "ws_phone/child_list": return childList(r);
            case "ws_phone/get_marks_days": return marksDays(r);
            case "ws_phone/remarks": return remarks(r);
            case "ws_phone/child_schedule": return schedule(r);
            case "ws_phone/child_lessons": return childLessons(r);
            case "ws_phone/control_works": return controlWorks(r);
            case "ws_phone/pupil_term": return pupilTerm(r);
            case "ws_phone/child_rating": return rating(r);
            case "ws_phone/get_child_grades": return childGrades(r);
            case "ws_phone/get_user_banner": return banner(r);
            case "ws_phone/class_works": return works(r, 1);
            case "ws_phone/home_works": return works(r, 2);
            case "ws_phone_login/validate_user": return validateUser(r);
            case "ws_phone_login/reset_password": return resetPassword(r);
            case "ws_phone_mail/get_message_list": return messageList(r);
            case "ws_phone_mail/get_message_content": return messageContent(r);
            case "ws_phone_mail/get_attachment_content": return attachmentContent(r);
            case "ws_phone_mail/delete_messages": return deleteMessages(r);
            case "ws_phone_mail/toggle_message_importance": return toggleImportance(r);
            case "ws_phone_mail/send_message": return sendMessage(r);
            case "ws_phone_mail/reply_to_message": return replyToMessage(r);
            case "ws_phone_mail/get_new_messages": return newMessages(r);
            case "ws_phone_mail/get_group_list": return groupList(r);
            case "ws_phone_mail/get_group_data": return groupData(r);
            case "ws_phone_mail/save_user_specific_group": return saveGroup(r);
            case "ws_phone_mail/get_user_specific_groups": return ownGroups(r);
            case "ws_phone_mail/delete_groups": return deleteGroups(r);
            case "ws_phone_gradebook/get_gradebook_dates_in_range": return gradeDates(r);
            case "ws_phone_settings/get_policy_text": return policyText(r);
            case "ws_phone_settings/accept_policy": return acceptPolicy(r);
            case "ws_phone_settings/get_parents_list": return parentsList(r);
            case "ws_phone_settings/remind_parents": return remindParents(r);
            case "ws_phone_settings/change_email": return changeEmail(r);
            case "ws_phone_settings/change_password": return changePassword(r);
            case "ws_phone_settings/toggle_notifications": return toggleNotifications(r);
            case "ws_phone_settings/get_notifications_status": return env(200, "", map("status", auth(r).notifications ? 1 : 0));
            case "ws_phone_settings/get_family_plus_status": return familyPlus(r);
            case "ws_phone_store/get_android_subscriptions": return subscriptions();
            case "ws_phone_store/register_android_purchase": return registerPurchase(r);
            case "ws_phone_store/register_android_purchases": return registerPurchases(r);
            case "ws_phone_store/get_payment_history": return paymentHistory(r);
            case "ws_phone_remarks/get_child_remark": return childRemark(r);
            case "ws_phone_nfgroup/get_teacher_groups": return teacherGroups(r);
            case "ws_phone_nfgroup/get_attendance_control_list": return attendanceList(r);
            case "ws_phone_nfgroup/create_checkin_record": return checkin(r);
            case "ws_phone_nfgroup/push_n_markbook": return markAbsents(r);
            case "ws_phone_recommendations/get_recommendations_text": auth(r); return env(200, "", map("text", st.recommendationsText));
            case "ws_phone_helpdesk/send_express_message": return expressMessage(r);
            case "ws_phone_gps/save_user_location": return saveLocation(r);
            case "ws_phone_gps/get_user_location": return userLocation(r);
            default: throw new Fail(404, "Unknown action " + r.action);
        }
    }

    // ---------------------------------------------------------------- answers and parameters

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private Reply json(Object o) {
        return new Reply(200, "application/json; charset=utf-8", gson.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    private Reply env(int status, String message, Object data) {
        return json(map("status", status, "message", message == null ? "" : message, "data", data));
    }

    private static Reply html(String s) {
        return new Reply(200, "text/html; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    private User auth(Req r) {
        User u = st.login(r.param("username"), r.param("password"));
        if (u == null) throw new Fail(401, "Wrong e-mail or password");
        return u;
    }

    private static String text(Req r, String name) {
        String v = r.param(name);
        if (v == null || v.trim().isEmpty()) throw new Fail(400, "Missing " + name);
        return v.trim();
    }

    private static long num(Req r, String name) {
        return num(text(r, name), name);
    }

    private static long num(String v, String name) {
        try {
            return Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            throw new Fail(400, "Bad value of " + name);
        }
    }

    private static double decimal(Req r, String name) {
        try {
            return Double.parseDouble(text(r, name));
        } catch (NumberFormatException e) {
            throw new Fail(400, "Bad value of " + name);
        }
    }

    private static LocalDate date(Req r, String name, LocalDate otherwise) {
        String v = r.param(name);
        if (v == null || v.isEmpty()) {
            if (otherwise == null) throw new Fail(400, "Missing " + name);
            return otherwise;
        }
        try {
            return LocalDate.parse(v.trim());
        } catch (DateTimeParseException e) {
            throw new Fail(400, "Bad value of " + name);
        }
    }

    /** The pupil named by school_id and child_id, if the account may see them. */
    private Pupil child(Req r, User u) {
        Pupil p = st.pupil(num(r, "child_id"));
        if (p == null || p.schoolId != num(r, "school_id")) throw new Fail(404, "Unknown pupil");
        if (p.glid != u.glid && !p.parents.contains(u.glid)) throw new Fail(403, "No access to this pupil");
        return p;
    }

    private List<Lesson> classLessons(long classId) {
        List<Lesson> list = new ArrayList<>();
        for (Lesson l : st.lessons) if (l.classId == classId) list.add(l);
        return list;
    }

    private static boolean within(String date, LocalDate from, LocalDate to) {
        LocalDate d = LocalDate.parse(date.substring(0, 10));
        return !d.isBefore(from) && !d.isAfter(to);
    }

    private static Double numeric(Grade g) {
        if (g.type == 5) return null;
        try {
            return Double.parseDouble(g.grade.replace(',', '.'));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Double average(List<Double> values) {
        if (values.isEmpty()) return null;
        double sum = 0;
        for (double v : values) sum += v;
        return sum / values.size();
    }

    private static String format(Double d) {
        return d == null ? "" : String.format(Locale.ENGLISH, "%.2f", d);
    }

    /** Numeric marks of a pupil in a lesson (any lesson when lesson is 0) between two days. */
    private List<Double> marks(long pupil, long lesson, LocalDate from, LocalDate to) {
        List<Double> list = new ArrayList<>();
        for (Grade g : st.grades) {
            Double v = numeric(g);
            if (g.pupil == pupil && (lesson == 0 || g.lesson == lesson) && v != null && within(g.date, from, to)) list.add(v);
        }
        return list;
    }

    private LocalDate yearStart() {
        return LocalDate.parse(st.schoolYear.start);
    }

    private LocalDate yearEnd() {
        return LocalDate.parse(st.schoolYear.end);
    }

    private List<List<String>> terms(int classType) {
        List<List<String>> t = st.terms.get(classType);
        if (t == null) throw new Fail(400, "Bad value of class type");
        return t;
    }

    private LocalDate[] monthRange(Req r) {
        LocalDate first = st.today().withDayOfMonth(1);
        return new LocalDate[]{date(r, "date_from", first), date(r, "date_to", first.plusMonths(1).minusDays(1))};
    }

    // ---------------------------------------------------------------- ws_phone

    private Reply childList(Req r) {
        User u = auth(r);
        if (!u.emailConfirmed) {
            return env(406, "E-mail address", map("info", "Please confirm the e-mail address of your account (" + u.email + ")."));
        }
        List<Object> children = new ArrayList<>();
        for (Pupil p : st.children(u)) {
            SchoolClass c = st.schoolClass(p.classId);
            children.add(map("child_id", p.id, "name", st.fullName(p.glid), "school_id", p.schoolId,
                    "school_label", st.school(p.schoolId).name, "class_id", String.valueOf(c.id), "class_label", c.label,
                    "class_type_id", String.valueOf(c.typeId), "class_type_label", st.classTypes.get(c.typeId)));
        }
        List<Object> schools = new ArrayList<>();
        for (Map.Entry<Long, Long> e : u.schoolUserIds.entrySet()) {
            School s = st.school(e.getKey());
            schools.add(map("id", s.id, "name", s.name, "isNfSchool", s.isNf ? 1 : 0, "user_id", e.getValue()));
        }
        long userId = u.schoolUserIds.isEmpty() ? 0 : u.schoolUserIds.values().iterator().next();
        return json(map("user_types_list", u.roles, "birthday", u.birthday, "gender", u.gender,
                "diaryium_plus", st.plusSecondsLeft(u.glid) > 0 ? 1 : 0,
                "privacy_policy_accepted", u.policyAccepted != null ? 1 : 0,
                "privacy_policy_acceptance_date", u.policyAccepted != null ? u.policyAccepted : "",
                "globalid", u.glid, "version", st.minAppVersion, "user_id", String.valueOf(userId),
                "childrenList", children, "school_list", schools));
    }

    private Reply marksDays(Req r) {
        Pupil p = child(r, auth(r));
        long month = num(r, "marks_month");
        if (month < 1 || month > 12) throw new Fail(400, "Bad value of marks_month");
        int year = yearStart().getYear() + (month < yearStart().getMonthValue() ? 1 : 0);
        Set<Integer> days = new java.util.TreeSet<>();
        for (Grade g : st.grades) {
            LocalDate d = LocalDate.parse(g.date);
            if (g.pupil == p.id && d.getYear() == year && d.getMonthValue() == month) days.add(d.getDayOfMonth());
        }
        List<String> out = new ArrayList<>();
        for (int d : days) out.add(String.valueOf(d));
        return json(map("days", out));
    }

    private Map<String, Object> remarkJson(Remark m) {
        Lesson l = st.lesson(m.lesson);
        String[] t = st.names(l.teacher);
        return map("remark_id", m.id, "subject", l.label, "remark", m.text, "remark_date", m.date,
                "remark_type", m.type, "teacher_name", t[0], "teacher_surname", t[1]);
    }

    private Reply remarks(Req r) {
        Pupil p = child(r, auth(r));
        List<Remark> list = new ArrayList<>();
        for (Remark m : st.remarks) if (m.pupil == p.id) list.add(m);
        list.sort(Comparator.comparing((Remark m) -> m.date).reversed());
        List<Object> out = new ArrayList<>();
        for (Remark m : list) out.add(remarkJson(m));
        return env(200, "", out);
    }

    private Reply schedule(Req r) {
        Pupil p = child(r, auth(r));
        List<Object> days = new ArrayList<>();
        for (Schedule s : st.schedules) {
            if (s.classId != p.classId) continue;
            for (int d = 0; d < s.days.size() && d < DAYS.length; d++) {
                List<Object> lessons = new ArrayList<>();
                int n = 0;
                for (ScheduleSlot slot : s.days.get(d)) {
                    lessons.add(map("lesson_name", st.lesson(slot.lesson).label, "lesson_time_from", slot.from,
                            "lesson_time_to", slot.to, "lesson_number", String.valueOf(++n)));
                }
                days.add(map("day", DAYS[d], "lessons", lessons));
            }
        }
        return json(map("days", days));
    }

    private Reply childLessons(Req r) {
        Pupil p = child(r, auth(r));
        List<Object> out = new ArrayList<>();
        for (Lesson l : classLessons(p.classId)) {
            out.add(map("label", l.label, "llevel", l.level, "lesson_id", String.valueOf(l.id), "group_id", String.valueOf(l.groupId)));
        }
        return json(map("child_lessons", out));
    }

    private Reply controlWorks(Req r) {
        Pupil p = child(r, auth(r));
        LocalDate[] range = monthRange(r);
        Long only = r.param("lesson_id") == null ? null : num(r, "lesson_id");
        List<Object> out = new ArrayList<>();
        for (Lesson l : classLessons(p.classId)) {
            if (only != null && l.id != only) continue;
            List<ControlWork> works = new ArrayList<>();
            for (ControlWork w : st.controlWorks) if (w.lesson == l.id && within(w.date, range[0], range[1])) works.add(w);
            if (works.isEmpty()) continue;
            works.sort(Comparator.comparing((ControlWork w) -> w.date));
            List<Object> controls = new ArrayList<>();
            for (ControlWork w : works) controls.add(map("label", w.label, "description", w.description, "date", w.date));
            out.add(map("grouplabel", l.label, "controls", controls));
        }
        return json(out);
    }

    private Reply pupilTerm(Req r) {
        Pupil p = child(r, auth(r));
        List<List<String>> terms = terms((int) num(r, "class_type_id"));
        List<Object> rows = new ArrayList<>();
        for (Lesson l : classLessons(p.classId)) {
            Map<String, Object> row = map("LESSON", l.label);
            List<Double> termMarks = new ArrayList<>();
            for (int n = 1; n <= 3; n++) {
                TermMark tm = null;
                for (TermMark t : st.termMarks) if (t.pupil == p.id && t.lesson == l.id && t.term == n) tm = t;
                boolean has = n <= terms.size();
                row.put("TERM_" + n, tm == null ? (has ? "" : null) : tm.mark);
                row.put("TERM_" + n + "_AVG", has ? format(average(marks(p.id, l.id,
                        LocalDate.parse(terms.get(n - 1).get(0)), LocalDate.parse(terms.get(n - 1).get(1))))) : null);
                row.put("TERM_ISK_" + n, tm == null || tm.isk == null ? (has ? "" : null) : tm.isk);
                if (tm != null) {
                    try {
                        termMarks.add(Double.parseDouble(tm.mark));
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
            // The year mark is the rounded mean of the term marks, once every term has one.
            row.put("FINALTERM", termMarks.size() == terms.size() ? String.valueOf(Math.round(average(termMarks))) : "");
            TermMark extra = null;
            for (TermMark t : st.termMarks) if (t.pupil == p.id && t.lesson == l.id && t.term == 4) extra = t;
            row.put("FINALTERM2", extra == null ? "" : extra.mark);
            rows.add(row);
        }
        return json(map("result", map("term_marks", rows)));
    }

    /** Average, mean of the peers' averages and place of a pupil among peers, for one lesson label (null: all). */
    private List<Object> standing(Pupil p, String lessonLabel, List<Pupil> peers, boolean sameLevel, LocalDate from, LocalDate to) {
        Lesson own = null;
        for (Lesson l : classLessons(p.classId)) if (l.label.equals(lessonLabel)) own = l;
        Double mine = null;
        List<Double> others = new ArrayList<>();
        for (Pupil q : peers) {
            Lesson l = null;
            for (Lesson x : classLessons(q.classId)) if (x.label.equals(lessonLabel)) l = x;
            if (lessonLabel != null && (l == null || (sameLevel && own != null && !own.level.equals(l.level)))) continue;
            Double avg = average(marks(q.id, l == null ? 0 : l.id, from, to));
            if (avg == null) continue;
            others.add(avg);
            if (q.id == p.id) mine = avg;
        }
        int place = 1;
        for (double o : others) if (mine != null && o > mine) place++;
        return Arrays.asList(
                map("label", "Average", "key", "avg", "value", mine == null ? "-" : format(mine), "highlighted", 1, "underlined", 0),
                map("label", "Class average", "key", "class_avg", "value", others.isEmpty() ? "-" : format(average(others)), "highlighted", 0, "underlined", 0),
                map("label", "Place", "key", "place", "value", mine == null ? "-" : place + "/" + others.size(), "highlighted", 0, "underlined", 1));
    }

    private Reply rating(Req r) {
        Pupil p = child(r, auth(r));
        SchoolClass c = st.schoolClass(p.classId);
        List<List<String>> terms = terms(r.param("class_type") == null ? c.typeId : (int) num(r, "class_type"));
        int term = (int) num(r, "termInt");
        long allClasses = num(r, "all_classes");
        boolean sameLevel = num(r, "only_pupil_level") == 1;
        if (term == 0) {
            term = terms.size();
            for (int i = terms.size(); i >= 1; i--) if (!st.today().isBefore(LocalDate.parse(terms.get(i - 1).get(0)))) { term = i; break; }
            if (st.today().isBefore(LocalDate.parse(terms.get(0).get(0)))) term = 1;
        }
        if (term < 1 || term > terms.size()) throw new Fail(400, "Bad value of termInt");
        LocalDate from = LocalDate.parse(terms.get(term - 1).get(0)), to = LocalDate.parse(terms.get(term - 1).get(1));
        String grade = c.label.replaceAll("\\D.*", "");
        List<Pupil> peers = new ArrayList<>();
        for (Pupil q : st.pupils) {
            SchoolClass qc = st.schoolClass(q.classId);
            if (allClasses == 0 ? q.classId == p.classId : q.schoolId == p.schoolId && qc.label.replaceAll("\\D.*", "").equals(grade)) peers.add(q);
        }
        List<Object> lessons = new ArrayList<>();
        for (Lesson l : classLessons(p.classId)) lessons.add(map("label", l.label, "data", standing(p, l.label, peers, sameLevel, from, to)));
        return json(map("termInterval", term, "summary", map("label", "Summary", "data", standing(p, null, peers, false, from, to)),
                "lessons", lessons));
    }

    private Reply childGrades(Req r) {
        User u = auth(r);
        Pupil p = child(r, u);
        LocalDate day = date(r, "date", st.today());
        boolean plus = st.plusSecondsLeft(u.glid) > 0;
        List<Object> out = new ArrayList<>();
        for (Grade g : st.grades) {
            if (g.pupil != p.id || !LocalDate.parse(g.date).equals(day)) continue;
            Lesson l = st.lesson(g.lesson);
            Map<String, Object> grade = map("grade", g.grade, "teacher", st.fullName(g.teacher != 0 ? g.teacher : l.teacher),
                    "id", String.valueOf(g.id));
            if (g.theme != null) grade.put("theme", g.theme);
            grade.put("grade_type", map("type", g.type, "label", g.type == 5 ? "Attendance" : g.type == 2 ? "Control work" : "Grade"));
            Map<String, Object> item = map("subject", g.subject != null ? g.subject : l.label, "grade", grade);
            if (plus && l != null && numeric(g) != null) item.put("ratio", ratio(p, g, l));
            out.add(item);
        }
        return env(200, "", out);
    }

    /** Group average of the same day's marks, class size, class average and the pupil's place in the lesson. */
    private Map<String, Object> ratio(Pupil p, Grade g, Lesson l) {
        List<Double> sameDay = new ArrayList<>(), averages = new ArrayList<>();
        Double mine = null;
        int count = 0;
        for (Pupil q : st.pupils) {
            if (q.classId != p.classId) continue;
            count++;
            sameDay.addAll(marks(q.id, l.id, LocalDate.parse(g.date), LocalDate.parse(g.date)));
            Double avg = average(marks(q.id, l.id, yearStart(), yearEnd()));
            if (avg != null) averages.add(avg);
            if (q.id == p.id) mine = avg;
        }
        int place = 1;
        for (double a : averages) if (a > mine) place++;
        return map("group_average", Math.round(average(sameDay) * 100) / 100.0, "students_count", count,
                "students_average", Math.round(average(averages) * 100) / 100.0, "ratio", place + "/" + averages.size());
    }

    private Reply banner(Req r) {
        User u = auth(r);
        return html(st.plusSecondsLeft(u.glid) > 0 ? "" : st.bannerHtml);
    }

    private Reply works(Req r, int type) {
        Pupil p = child(r, auth(r));
        LocalDate[] range = monthRange(r);
        Long only = r.param("lesson_id") == null ? null : num(r, "lesson_id");
        List<Work> list = new ArrayList<>();
        for (Work w : st.works) {
            Lesson l = st.lesson(w.lesson);
            if (w.type == type && l.classId == p.classId && (only == null || l.id == only) && within(w.assignDate, range[0], range[1])) list.add(w);
        }
        list.sort(Comparator.comparing((Work w) -> w.assignDate));
        List<Object> out = new ArrayList<>();
        for (Work w : list) {
            Lesson l = st.lesson(w.lesson);
            String[] t = st.names(l.teacher), a = w.assistant == 0 ? new String[]{"", ""} : st.names(w.assistant);
            out.add(map("description", w.description, "assign_date", w.assignDate, "finish_date", w.finishDate,
                    "teacher_id", String.valueOf(l.teacher), "teacher_name", t[0], "teacher_surname", t[1],
                    "lesson_id", String.valueOf(l.id), "lesson_label", l.label, "worktype_label", type == 1 ? "Class work" : "Home work",
                    "assistant_id", String.valueOf(w.assistant), "assistant_name", a[0], "assistant_surname", a[1]));
        }
        return json(map("work", out));
    }

    // ---------------------------------------------------------------- ws_phone_login

    private Reply validateUser(Req r) {
        User u = auth(r);
        if (!text(r, "email").equalsIgnoreCase(u.email)) throw new Fail(400, "This is not the e-mail address of your account");
        u.emailConfirmed = true;
        return env(200, "E-mail address confirmed", null);
    }

    private Reply resetPassword(Req r) {
        String email = text(r, "email");
        if (st.userByEmail(email) == null) throw new Fail(404, "No account has this e-mail address");
        st.passwordResets.add(email);
        return env(200, "Instructions were sent to " + email, null);
    }

    // ---------------------------------------------------------------- ws_phone_mail

    private boolean inFolder(long g, Message root, String box) {
        if (root.purgedBy.contains(g) || !st.takesPart(g, root)) return false;
        boolean deleted = root.deletedBy.contains(g);
        switch (box) {
            case "inbox":
                for (Message m : st.thread(root)) if (m.recipients.contains(g)) return !deleted;
                return false;
            case "sent":
                for (Message m : st.thread(root)) if (m.sender == g) return !deleted;
                return false;
            case "starred": return !deleted && root.starredBy.contains(g);
            case "deleted": return deleted;
            default: return false;
        }
    }

    private static boolean unread(Message m, long g) {
        return m.recipients.contains(g) && !m.readBy.contains(g);
    }

    private static String last(List<Message> thread) {
        String last = "";
        for (Message m : thread) if (m.created.compareTo(last) > 0) last = m.created;
        return last;
    }

    private List<Message> folder(long g, String box, Long school) {
        List<Message> list = new ArrayList<>();
        for (Message m : st.messages) {
            if (m.parent == 0 && (school == null || m.schoolId == school) && inFolder(g, m, box)) list.add(m);
        }
        list.sort(Comparator.comparing((Message m) -> last(st.thread(m))).thenComparing(m -> m.id).reversed());
        return list;
    }

    private int unreadCount(long g, List<Message> roots) {
        int n = 0;
        for (Message root : roots) for (Message m : st.thread(root)) if (unread(m, g)) n++;
        return n;
    }

    private Reply messageList(Req r) {
        User u = auth(r);
        long page = num(r, "page"), limit = num(r, "limit");
        if (page < 1 || limit < 1) throw new Fail(400, "Bad page");
        String box = text(r, "type");
        if (!Arrays.asList("inbox", "sent", "starred", "deleted").contains(box)) throw new Fail(400, "Bad value of type");
        Long school = r.param("school_id") == null ? null : num(r, "school_id");
        List<Message> roots = folder(u.glid, box, school);
        List<Object> items = new ArrayList<>();
        for (int i = (int) ((page - 1) * limit); i < roots.size() && i < page * limit; i++) {
            Message m = roots.get(i);
            List<Message> thread = st.thread(m);
            List<Object> files = new ArrayList<>(), recipients = new ArrayList<>();
            for (Message t : thread) files.addAll(t.files);
            for (long g : m.recipients) recipients.add(st.fullName(g));
            String[] sender = st.names(m.sender);
            items.add(map("id", m.id, "sent_received", box.equals("sent") || (!box.equals("inbox") && m.sender == u.glid) ? 1 : 2,
                    "childs_count", thread.size() - 1, "last_datetime", last(thread), "starred", m.starredBy.contains(u.glid) ? 1 : 0,
                    "read_unread", unreadCount(u.glid, Arrays.asList(m)), "label", m.subject, "sender_name", sender[0],
                    "sender_surname", sender[1], "sender_glid", m.sender, "sender_type", st.typeLabel(m.sender), "schid", m.schoolId,
                    "files", files, "is_advert", false, "recipients", recipients));
        }
        if (items.isEmpty()) return env(200, "", new ArrayList<>());
        List<Message> inbox = folder(u.glid, "inbox", school);
        return env(200, "", map("total_unread", unreadCount(u.glid, inbox), "total_received_parent", inbox.size(),
                "starred_parent", folder(u.glid, "starred", school).size(), "total_sent", folder(u.glid, "sent", school).size(),
                "deleted_parent", folder(u.glid, "deleted", school).size(), "messages", items));
    }

    /** The thread root holding message id, when the account takes part in it. */
    private Message visibleRoot(User u, long id) {
        Message m = st.message(id);
        Message root = m == null ? null : st.root(m);
        if (root == null || !st.takesPart(u.glid, root) || root.purgedBy.contains(u.glid)) throw new Fail(404, "Message not found");
        return root;
    }

    private static String sizeText(int bytes) {
        return bytes < 1024 ? bytes + " B" : bytes < 1024 * 1024 ? (bytes + 512) / 1024 + " KB" : String.format(Locale.ENGLISH, "%.1f MB", bytes / 1048576.0);
    }

    private Map<String, Object> node(Message m, long g) {
        Map<String, Object> files = new LinkedHashMap<>();
        for (long id : m.files) {
            Attachment a = st.attachment(id);
            String ext = a.name.contains(".") ? a.name.substring(a.name.lastIndexOf('.') + 1) : "";
            files.put(String.valueOf(id), map("id", id, "fileName", a.name, "fileSizeFriendly", sizeText(a.bytes().length), "fileExtension", ext));
        }
        List<Object> recipients = new ArrayList<>(), sub = new ArrayList<>();
        for (long r : m.recipients) {
            String[] n = st.names(r);
            recipients.add(map("name", n[0], "surname", n[1], "fullname", st.fullName(r), "glid", r));
        }
        boolean below = false;
        for (Message reply : st.messages) {
            if (reply.parent != m.id) continue;
            Map<String, Object> child = node(reply, g);
            below |= ((Map<?, ?>) child.get("info")).get("hasUnread").equals(1);
            sub.add(child);
        }
        String[] sender = st.names(m.sender);
        Map<String, Object> info = map("id", m.id, "created", m.created, "label", m.subject, "text", m.text,
                "sender_name", sender[0], "sender_surname", sender[1], "sender_glid", m.sender, "sender_type", st.typeLabel(m.sender),
                "hasUnread", unread(m, g) || below ? 1 : 0, "unread", unread(m, g) ? 1 : 0, "is_advert", false,
                "files", files, "recipients", recipients);
        return map("info", info, "sub", sub);
    }

    private Reply messageContent(Req r) {
        User u = auth(r);
        Message root = visibleRoot(u, num(r, "message"));
        Reply reply = env(200, "", Arrays.asList(node(root, u.glid)));
        for (Message m : st.thread(root)) if (unread(m, u.glid)) m.readBy.add(u.glid);
        return reply;
    }

    private Reply attachmentContent(Req r) {
        User u = auth(r);
        long id = num(r, "file");
        for (Message m : st.messages) {
            if (m.files.contains(id)) {
                Message root = st.root(m);
                if (st.takesPart(u.glid, root) && !root.purgedBy.contains(u.glid)) {
                    return new Reply(200, "application/octet-stream", st.attachment(id).bytes());
                }
            }
        }
        throw new Fail(404, "Attachment not found");
    }

    private Reply deleteMessages(Req r) {
        User u = auth(r);
        List<String> ids = r.list("messages");
        if (ids.isEmpty()) throw new Fail(400, "No messages selected");
        Set<Message> roots = new LinkedHashSet<>();
        for (String id : ids) roots.add(visibleRoot(u, num(id, "messages")));
        for (Message root : roots) {
            if (root.deletedBy.contains(u.glid)) root.purgedBy.add(u.glid);
            else root.deletedBy.add(u.glid);
        }
        return env(200, "Deleted", null);
    }

    private Reply toggleImportance(Req r) {
        User u = auth(r);
        Message root = visibleRoot(u, num(r, "message_id"));
        String important = r.param("important");
        if (important != null && !important.equals("1") && !important.equals("0")) throw new Fail(400, "Bad value of important");
        boolean star = important == null ? !root.starredBy.contains(u.glid) : important.equals("1");
        root.starredBy.remove(u.glid);
        if (star) root.starredBy.add(u.glid);
        return env(200, "", map("starred", star ? 1 : 0));
    }

    private List<Long> schools(long glid) {
        List<Long> list = new ArrayList<>();
        User u = st.user(glid);
        if (u != null) list.addAll(u.schoolUserIds.keySet());
        Pupil p = st.pupilByGlid(glid);
        if (p != null && !list.contains(p.schoolId)) list.add(p.schoolId);
        return list;
    }

    /** Stores a new message from u with the uploaded files[i] and the copied attachments. */
    private Message post(Req r, User u, long parent, List<Long> recipients, String subject, long school, List<Long> copied) {
        Message m = new Message();
        m.id = DiaryState.nextId(st.messages);
        m.parent = parent;
        m.sender = u.glid;
        m.recipients.addAll(recipients);
        m.subject = subject;
        m.text = r.param("message") == null ? "" : r.param("message");
        m.created = st.now();
        m.schoolId = school;
        m.readBy.add(u.glid);
        for (Part p : r.files.values()) {
            if (p.name.startsWith("files")) m.files.add(newAttachment(p.fileName, p.data));
        }
        for (long id : copied) m.files.add(newAttachment(st.attachment(id).name, st.attachment(id).bytes()));
        if ("1".equals(r.param("important"))) m.starredBy.addAll(recipients);
        st.messages.add(m);
        return m;
    }

    private long newAttachment(String name, byte[] data) {
        Attachment a = new Attachment();
        a.id = DiaryState.nextId(st.attachments);
        a.name = name.replaceAll(".*[/\\\\]", "");
        a.base64 = Base64.getEncoder().encodeToString(data);
        st.attachments.add(a);
        return a.id;
    }

    private Reply sendMessage(Req r) {
        User u = auth(r);
        List<Long> recipients = new ArrayList<>();
        for (String g : r.list("recipients")) {
            long glid = num(g, "recipients");
            if (st.names(glid) == null) throw new Fail(400, "Unknown recipient");
            if (!recipients.contains(glid)) recipients.add(glid);
        }
        if (recipients.isEmpty()) throw new Fail(400, "Choose at least one recipient");
        List<Long> copied = new ArrayList<>();
        for (String id : r.list("original_attachments")) {
            long a = num(id, "original_attachments");
            boolean may = false;
            for (Message m : st.messages) if (m.files.contains(a) && st.takesPart(u.glid, st.root(m))) may = true;
            if (!may) throw new Fail(404, "Attachment not found");
            copied.add(a);
        }
        List<Long> mine = schools(u.glid);
        long school = mine.isEmpty() ? 0 : mine.get(0);
        for (long s : mine) if (recipients.stream().allMatch(g -> schools(g).contains(s))) { school = s; break; }
        Message m = post(r, u, 0, recipients, r.param("subject") == null ? "" : r.param("subject").trim(), school, copied);
        return env(200, "Message sent", map("id", m.id));
    }

    private Reply replyToMessage(Req r) {
        User u = auth(r);
        String idParam = r.param("message_id") != null ? "message_id" : "messageId";
        Message root = visibleRoot(u, num(r, idParam));
        Message original = st.message(num(r, idParam));
        text(r, "message");
        List<Long> recipients = original.sender == u.glid ? original.recipients : Arrays.asList(original.sender);
        String subject = r.param("subject") != null && !r.param("subject").trim().isEmpty() ? r.param("subject").trim()
                : (root.subject.startsWith("Re: ") ? root.subject : "Re: " + root.subject);
        Message m = post(r, u, original.id, recipients, subject, root.schoolId, new ArrayList<>());
        root.deletedBy.removeAll(recipients);
        root.purgedBy.removeAll(recipients);
        root.deletedBy.remove(u.glid);
        return env(200, "Reply sent", map("id", m.id));
    }

    private Reply newMessages(Req r) {
        User u = auth(r);
        List<Object> fresh = new ArrayList<>();
        int total = 0;
        for (Message m : st.messages) {
            Message root = st.root(m);
            if (!unread(m, u.glid) || root.deletedBy.contains(u.glid) || root.purgedBy.contains(u.glid)) continue;
            total++;
            if (m.notified.contains(u.glid)) continue;
            m.notified.add(u.glid);
            String plain = m.text.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
            if (plain.isEmpty()) plain = m.subject;
            fresh.add(map("id", m.id, "sender", st.fullName(m.sender), "short_text", plain.length() > 100 ? plain.substring(0, 100) + "…" : plain));
        }
        return env(200, "", map("total", total, "messages", fresh));
    }

    private long school(Req r, User u) {
        long school = num(r, "school_id");
        if (!schools(u.glid).contains(school)) throw new Fail(403, "Not a school of this account");
        return school;
    }

    private Reply groupList(Req r) {
        User u = auth(r);
        long school = school(r, u);
        Pupil p = r.param("child_id") == null ? null : child(r, u);
        List<Object> out = new ArrayList<>();
        out.add(map("id", 1, "label", "Teachers", "key", "teachers", "show_online", 0));
        if (p == null || p.glid != u.glid) out.add(map("id", 2, "label", "Parents", "key", "parents", "show_online", 0));
        if (p == null || p.glid == u.glid) out.add(map("id", 3, "label", "Pupils", "key", "pupils", "show_online", 0));
        for (UserGroup g : st.userGroups) {
            if (g.owner == u.glid && g.schoolId == school) out.add(map("id", g.id, "label", g.label, "key", "ug" + g.id, "show_online", 0));
        }
        return env(200, "", out);
    }

    private Map<String, Object> people(List<Long> glids, long except) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (long g : glids) if (g != except) out.put("u" + g, map("glid", g, "label", st.fullName(g)));
        return out;
    }

    private Reply groupData(Req r) {
        User u = auth(r);
        long school = school(r, u);
        String key = text(r, "group_key");
        Pupil p = r.param("child_id") == null ? null : child(r, u);
        if (key.equals("teachers")) {
            List<Long> teachers = new ArrayList<>();
            for (User t : st.users) if (t.roles.contains(4) && t.schoolUserIds.containsKey(school)) teachers.add(t.glid);
            return env(200, "", map("groupId", 1, "label", "Teachers", "type", "user", "data", people(teachers, u.glid)));
        }
        if (key.equals("parents") || key.equals("pupils")) {
            Map<String, Object> classes = new LinkedHashMap<>();
            for (SchoolClass c : st.classes) {
                if (c.schoolId != school || (p != null && p.classId != c.id)) continue;
                List<Long> members = new ArrayList<>();
                for (Pupil q : st.pupils) {
                    if (q.classId != c.id) continue;
                    if (key.equals("pupils")) members.add(q.glid);
                    else for (long parent : q.parents) if (!members.contains(parent)) members.add(parent);
                }
                classes.put("c" + c.id, map("id", c.id, "label", c.label, "users", people(members, u.glid)));
            }
            return env(200, "", map("groupId", key.equals("parents") ? 2 : 3, "label", key.equals("parents") ? "Parents" : "Pupils",
                    "type", "class", "data", classes));
        }
        for (UserGroup g : st.userGroups) {
            if (key.equals("ug" + g.id) && g.owner == u.glid) {
                return env(200, "", map("groupId", g.id, "label", g.label, "type", "user", "data", people(g.members, 0)));
            }
        }
        throw new Fail(404, "Unknown group");
    }

    private Reply saveGroup(Req r) {
        User u = auth(r);
        UserGroup g = new UserGroup(), old = null;
        for (UserGroup o : st.userGroups) if (("ug" + o.id).equals(r.param("group_key")) && o.owner == u.glid) old = o;
        g.label = text(r, "label");
        g.schoolId = school(r, u);
        for (String id : r.list("ids")) {
            long glid = num(id, "ids");
            if (st.names(glid) == null) throw new Fail(400, "Unknown member");
            if (!g.members.contains(glid)) g.members.add(glid);
        }
        if (g.members.isEmpty()) throw new Fail(400, "Choose at least one member");
        if (old != null) {
            old.label = g.label;
            old.members = g.members;
            g = old;
        } else {
            g.id = DiaryState.nextId(st.userGroups);
            g.owner = u.glid;
            st.userGroups.add(g);
        }
        return env(200, "Group saved", map("id", g.id, "key", "ug" + g.id));
    }

    private Reply ownGroups(Req r) {
        User u = auth(r);
        long school = school(r, u);
        List<Object> out = new ArrayList<>();
        for (UserGroup g : st.userGroups) {
            if (g.owner == u.glid && g.schoolId == school) out.add(map("id", g.id, "label", g.label, "key", "ug" + g.id, "show_online", 0));
        }
        return env(200, "", out);
    }

    private Reply deleteGroups(Req r) {
        User u = auth(r);
        List<String> ids = r.list("ids");
        if (ids.isEmpty()) throw new Fail(400, "No groups selected");
        int removed = 0;
        for (String id : ids) {
            long gid = num(id, "ids");
            for (UserGroup g : new ArrayList<>(st.userGroups)) {
                if (g.id == gid && g.owner == u.glid) {
                    st.userGroups.remove(g);
                    removed++;
                }
            }
        }
        if (removed == 0) throw new Fail(404, "Group not found");
        return env(200, "Deleted", null);
    }

    // ---------------------------------------------------------------- ws_phone_gradebook

    private Reply gradeDates(Req r) {
        Pupil p = child(r, auth(r));
        LocalDate from = date(r, "date_from", null), to = date(r, "date_to", st.today());
        Set<String> dates = new java.util.TreeSet<>();
        for (Grade g : st.grades) if (g.pupil == p.id && within(g.date, from, to)) dates.add(g.date);
        return env(200, "", new ArrayList<>(dates));
    }

    // ---------------------------------------------------------------- ws_phone_settings

    private Reply policyText(Req r) {
        User u = auth(r);
        return env(200, "", map("text", st.policyText, "accepted", u.policyAccepted != null ? 1 : 0));
    }

    private Reply acceptPolicy(Req r) {
        User u = auth(r);
        if (u.policyAccepted == null) u.policyAccepted = st.now();
        return env(200, "Privacy policy accepted", null);
    }

    private Reply parentsList(Req r) {
        User u = auth(r);
        Pupil p = st.pupilByGlid(u.glid);
        List<Object> out = new ArrayList<>();
        for (long g : p == null ? new ArrayList<Long>() : p.parents) {
            User parent = st.user(g);
            out.add(map("Global", g, "NAME", parent.name, "SURNAME", parent.surname, "WORKTITLE", parent.workTitle,
                    "COMPANY", parent.company, "ADDRESS", parent.address, "EMAIL", parent.email == null ? "" : parent.email, "PHONE", parent.phone));
        }
        return env(200, "", out);
    }

    private Reply remindParents(Req r) {
        User u = auth(r);
        Pupil p = st.pupilByGlid(u.glid);
        List<Long> chosen = new ArrayList<>();
        for (String v : r.list("emails")) {
            Long found = null;
            for (long g : p == null ? new ArrayList<Long>() : p.parents) {
                User parent = st.user(g);
                if (v.equals(String.valueOf(g)) || (parent.email != null && parent.email.equalsIgnoreCase(v.trim()))) found = g;
            }
            if (found == null) throw new Fail(400, "Unknown parent: " + v);
            if (!chosen.contains(found)) chosen.add(found);
        }
        if (chosen.isEmpty()) throw new Fail(400, "Choose at least one parent");
        Req note = new Req();
        note.add("message", "<p>" + st.fullName(u.glid) + " asks you to order Plus for the school diary.</p>");
        post(note, u, 0, chosen, "Please order Plus", p.schoolId, new ArrayList<>());
        return env(200, "Parents reminded", null);
    }

    private Reply changeEmail(Req r) {
        User u = auth(r);
        String email = text(r, "new_email");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail(400, "Bad e-mail address");
        User other = st.userByEmail(email);
        if (other != null && other != u) throw new Fail(409, "This e-mail address is already used");
        if (!email.equalsIgnoreCase(u.email)) u.emailConfirmed = false;
        u.email = email;
        return env(200, "E-mail address changed", null);
    }

    private Reply changePassword(Req r) {
        User u = auth(r);
        String password = r.param("new_password");
        if (password == null || password.length() < 8) throw new Fail(400, "The new password must have at least 8 characters");
        u.password = password;
        return env(200, "Password changed", null);
    }

    private Reply toggleNotifications(Req r) {
        User u = auth(r);
        String status = text(r, "status");
        if (!status.equals("1") && !status.equals("0")) throw new Fail(400, "Bad value of status");
        u.notifications = status.equals("1");
        return env(200, "", map("status", u.notifications ? 1 : 0));
    }

    private Reply familyPlus(Req r) {
        User u = auth(r);
        List<Long> family = new ArrayList<>();
        family.add(u.glid);
        for (Pupil p : st.children(u)) if (!family.contains(p.glid)) family.add(p.glid);
        Pupil self = st.pupilByGlid(u.glid);
        if (self != null) for (long g : self.parents) if (!family.contains(g)) family.add(g);
        List<Object> out = new ArrayList<>();
        for (long g : family) {
            long left = st.plusSecondsLeft(g);
            LocalDate till = st.plusTill(g);
            out.add(map("activated", left > 0 ? 1 : 0, "time_left", left, "full_name", st.fullName(g), "global_id", g,
                    "paid_till", till == null ? "" : till.toString()));
        }
        return env(200, "", out);
    }

    // ---------------------------------------------------------------- ws_phone_store

    private Reply subscriptions() {
        List<Object> out = new ArrayList<>();
        for (Subscription s : st.subscriptions) {
            out.add(map("amount", s.amount, "currency", s.currency, "duration", s.duration, "provider_product_id", s.providerProductId, "title", s.title));
        }
        return env(200, "", out);
    }

    /**
     * A purchase can't be checked with the store here, so none is registered: every one is refused,
     * no payment is recorded and no Plus is given.
     */
    private Reply registerPurchase(Req r) {
        auth(r);
        return env(200, "The purchase is not valid", map("valid", 0));
    }

    private Reply registerPurchases(Req r) {
        auth(r);
        return env(200, "", map("registered", 0));
    }

    private Reply paymentHistory(Req r) {
        User u = auth(r);
        List<Payment> list = new ArrayList<>();
        for (Payment p : st.payments) if (p.glid == u.glid) list.add(p);
        list.sort(Comparator.comparing((Payment p) -> p.date).reversed());
        List<Object> out = new ArrayList<>();
        for (Payment p : list) out.add(map("date", p.date, "type", p.type, "amount", p.amount, "currency", p.currency));
        return env(200, "", out);
    }

    Reply plusPage() {
        StringBuilder sb = new StringBuilder("<html><body><h1>Plus</h1><p>No adverts, grade ratios and the child's location.</p><ul>");
        synchronized (st) {
            for (Subscription s : st.subscriptions) {
                sb.append("<li>").append(s.title).append(String.format(Locale.ENGLISH, ": %.2f %s</li>", s.amount, s.currency));
            }
        }
        return html(sb.append("</ul></body></html>").toString());
    }

    // ---------------------------------------------------------------- ws_phone_remarks

    private Reply childRemark(Req r) {
        Pupil p = child(r, auth(r));
        long id = num(r, "remark_id");
        for (Remark m : st.remarks) if (m.id == id && m.pupil == p.id) return env(200, "", remarkJson(m));
        throw new Fail(404, "Remark not found");
    }

    // ---------------------------------------------------------------- ws_phone_nfgroup

    /** The teacher's after-school group named by group_id at school_id. */
    private NfGroup teacherGroup(Req r, User u) {
        NfGroup g = st.nfGroup(num(r, "group_id"));
        if (g == null || g.teacher != u.glid || g.schoolId != num(r, "school_id")) throw new Fail(404, "Unknown group");
        return g;
    }

    private void checkTeacherId(Req r, User u) {
        Long own = u.schoolUserIds.get(num(r, "school_id"));
        if (!u.roles.contains(4) || own == null || own != num(r, "teacher_id")) throw new Fail(403, "Not a teacher of this school");
    }

    private Attendance attendanceToday(long group, long glid) {
        for (Attendance a : st.attendance) if (a.groupId == group && a.glid == glid && a.date.equals(st.today().toString())) return a;
        return null;
    }

    private Reply teacherGroups(Req r) {
        User u = auth(r);
        checkTeacherId(r, u);
        List<Object> out = new ArrayList<>();
        for (NfGroup g : st.nfGroups) if (g.teacher == u.glid && g.schoolId == num(r, "school_id")) out.add(map("id", g.id, "label", g.label));
        return env(200, "", out);
    }

    private Reply attendanceList(Req r) {
        User u = auth(r);
        checkTeacherId(r, u);
        NfGroup g = teacherGroup(r, u);
        List<Object> out = new ArrayList<>();
        for (long id : g.pupils) {
            Pupil p = st.pupil(id);
            Attendance a = attendanceToday(g.id, p.glid);
            out.add(map("user_name", p.name, "user_surname", p.surname, "globalid", p.glid, "cardno", p.cardNo,
                    "checkin", a == null ? null : a.checkin, "checkout", a == null ? null : a.checkout));
        }
        return env(200, "", out);
    }

    private Reply checkin(Req r) {
        User u = auth(r);
        NfGroup g = teacherGroup(r, u);
        long card = num(r, "cardno");
        Pupil p = null;
        for (long id : g.pupils) if (st.pupil(id).cardNo == card) p = st.pupil(id);
        if (p == null) throw new Fail(404, "Unknown card");
        String time = st.now();
        Attendance a = attendanceToday(g.id, p.glid);
        if (a == null) {
            a = new Attendance();
            a.groupId = g.id;
            a.glid = p.glid;
            a.date = st.today().toString();
            st.attendance.add(a);
            a.checkin = time;
        } else if (a.checkin != null && a.checkout == null) {
            a.checkout = time;
        } else {
            a.checkin = time;
            a.checkout = null;
        }
        return env(200, "", map("cardno", card, "glid", p.glid, "group_id", g.id, "time", time, "school_id", g.schoolId));
    }

    private Reply markAbsents(Req r) {
        User u = auth(r);
        NfGroup g = teacherGroup(r, u);
        List<Pupil> absent = new ArrayList<>();
        for (String v : r.list("pupils_globalids")) {
            Pupil p = st.pupilByGlid(num(v, "pupils_globalids"));
            if (p == null || !g.pupils.contains(p.id)) throw new Fail(400, "Not a pupil of this group: " + v);
            absent.add(p);
        }
        String day = st.today().toString();
        for (Pupil p : absent) {
            boolean known = false;
            for (Absence a : st.absences) known |= a.groupId == g.id && a.glid == p.glid && a.date.equals(day);
            if (known) continue;
            Absence a = new Absence();
            a.groupId = g.id;
            a.glid = p.glid;
            a.date = day;
            st.absences.add(a);
            Grade mark = new Grade();
            mark.id = DiaryState.nextId(st.grades);
            mark.pupil = p.id;
            mark.subject = g.label;
            mark.teacher = u.glid;
            mark.date = day;
            mark.grade = "n";
            mark.type = 5;
            mark.updated = st.now();
            st.grades.add(mark);
        }
        return env(200, "Absents marked", map("marked", absent.size()));
    }

    // ---------------------------------------------------------------- helpdesk and gps

    private Reply expressMessage(Req r) {
        User u = auth(r);
        Ticket t = new Ticket();
        t.message = text(r, "message");
        t.subject = r.param("subject") == null ? "" : r.param("subject").trim();
        t.email = r.param("email") == null || r.param("email").trim().isEmpty() ? u.email : r.param("email").trim();
        t.id = DiaryState.nextId(st.tickets);
        t.glid = u.glid;
        t.created = st.now();
        st.tickets.add(t);
        return env(200, "Sent", map("id", t.id));
    }

    private Reply saveLocation(Req r) {
        User u = auth(r);
        Location l = new Location();
        l.glid = u.glid;
        l.lat = decimal(r, "lat");
        l.lng = decimal(r, "lng");
        l.accuracy = r.param("accuracy") == null ? 0 : decimal(r, "accuracy");
        l.provider = r.param("provider") == null ? "gps" : r.param("provider");
        l.date = r.param("date") == null ? st.now() : r.param("date");
        try {
            LocalDateTime.parse(l.date, DiaryState.DATE_TIME);
        } catch (DateTimeParseException e) {
            throw new Fail(400, "Bad value of date");
        }
        st.locations.add(l);
        return env(200, "Location saved", null);
    }

    private Reply userLocation(Req r) {
        User u = auth(r);
        long target = num(r, "target_id"), school = num(r, "school_id");
        Pupil p = st.pupil(target);
        if (p == null || p.schoolId != school) p = st.pupilByGlid(target);
        if (p == null) throw new Fail(404, "Unknown pupil");
        if (p.glid != u.glid && !p.parents.contains(u.glid)) throw new Fail(403, "No access to this pupil");
        Location last = null;
        for (Location l : st.locations) if (l.glid == p.glid && (last == null || l.date.compareTo(last.date) >= 0)) last = l;
        if (last == null) return env(200, "No location yet", null); // the app shows "no location" for null data
        return env(200, "", map("lat", last.lat, "lng", last.lng, "accuracy", last.accuracy, "provider", last.provider, "date", last.date));
    }
}
