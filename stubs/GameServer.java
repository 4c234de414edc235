/*
 * Stand-in for the game server, which cannot be had. It is not the real server: a small program
 * that keeps accounts, dogs, mail, gifts and nursery state in memory and answers the requests of
 * the MIDlet (see unnamed.ServerClient and the classes that call ServerClient.request).
 *
 * Run it with `java stubs/GameServer.java PORT`; it listens on 127.0.0.1 only. The MIDlet reaches
 * it through the JVM proxy setting -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT, so both of
 * the client's URLs end here.
 *
 * An upload that carries earned points brings one gem of a kind drawn at random (the mine, 矿山,
 * is where the client shows it), added to the gems other players gave the account.
 *
 * A request body is "param=" and text. Its parts that FormBase.invertBits encoded are decoded
 * with the same transform; the dog name and the mail text were written by FormBase.toHex as %xx
 * UTF-8 bytes. A reply is '|' and data, or an error: one byte other than '|' and its code digit.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GameServer {

    static final String ERROR = "?0";

    static class Account {
        String uid, pwd;
        List<Dog> dogs = new ArrayList<>();
        int[] giftedGems = new int[4];
    }

    static class Dog {
        String id, name = "", gender = "0";
        Account owner;
        int[] stats = {20, 15, 10, 15};
        int[] limits = {200, 150, 100, 150};
        int[] skillLevels = new int[5];
        int[] skillPoints = new int[5];
        int[] records = new int[7];
        Dog appliedTo, marriedTo;
        boolean babyWaiting;
    }

    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<String, Dog> dogs = new LinkedHashMap<>();
    final Map<Integer, String[]> mails = new LinkedHashMap<>(); // id -> {to, text, from}
    final SecureRandom random = new SecureRandom();
    int nextUid = 10001, nextDogId = 501, nextMailId = 1;

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        GameServer game = new GameServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", game::serve);
        server.start();
        System.out.println("game server stand-in on 127.0.0.1:" + port);
    }

    void serve(HttpExchange ex) {
        try {
            InputStream in = ex.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0; ) body.write(b, 0, n);
            String reply;
            synchronized (this) {
                reply = answer(new String(body.toByteArray(), StandardCharsets.ISO_8859_1));
            }
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, out.length);
            OutputStream os = ex.getResponseBody();
            os.write(out);
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
            ex.close();
        }
    }

    /** Same transform as FormBase.invertBits: flips bits 0 and 2, so it is its own inverse. */
    static String invertBits(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) b.append((char) (c & 0xfffa | (~c & 5)));
        return b.toString();
    }

    static String unHex(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    String answer(String body) {
        String param = body.startsWith("param=") ? body.substring(6) : body;
        int god = param.indexOf("G^O^D");
        if (god >= 0) {
            int end = param.indexOf("G^O^D", god + 5);
            return upload(invertBits(param.substring(0, god)).split("\\|"),
                    unHex(param.substring(god + 5, end)),
                    invertBits(param.substring(end + 5)));
        }
        int sop = param.indexOf("S^O^P");
        if (sop >= 0) {
            String[] f = invertBits(param.substring(0, sop)).split("\\|");
            String text = param.substring(sop + 5);
            return sendMail(f, unHex(text.endsWith("$") ? text.substring(0, text.length() - 1) : text));
        }
        String plain = invertBits(param);
        if (plain.endsWith("$")) plain = plain.substring(0, plain.length() - 1);
        String[] f = plain.split("\\|", -1);
        String kind = f[0] + "|" + (f.length > 1 ? f[1] : "");
        switch (kind) {
            case "2|1": return activate();
            case "3|2": return retrieve(f);
            case "3|6": return ranking(Integer.parseInt(f[2]) - 1);
            case "3|501": return listMail(f);
            case "0|501": return deleteMail(f);
            case "6|4": return giveGems(f);
            case "4|7": return nurseryStatus(f);
            case "5|11": return apply(f);
            case "5|10": return answerApplication(f, true);
            case "5|9": return answerApplication(f, false);
            case "4|8": return withdraw(f);
            case "5|12": return claim(f);
            default: return ERROR;
        }
    }

    Account login(String uid, String pwd) {
        Account a = accounts.get(uid);
        return a != null && a.pwd.equals(pwd) ? a : null;
    }

    /** The dog with this id when it belongs to the account, else null. */
    Dog ownDog(Account a, String dogId) {
        Dog d = dogs.get(dogId);
        return a != null && d != null && d.owner == a ? d : null;
    }

    Dog newDog(Account owner) {
        Dog d = new Dog();
        d.id = String.valueOf(nextDogId++);
        d.owner = owner;
        owner.dogs.add(d);
        dogs.put(d.id, d);
        return d;
    }

    String activate() {
        Account a = new Account();
        a.uid = String.valueOf(nextUid++);
        a.pwd = String.valueOf(100000 + random.nextInt(900000));
        accounts.put(a.uid, a);
        return "|" + a.uid + "^" + a.pwd + "$";
    }

    String retrieve(String[] f) {
        Account a = login(f[2], f[3]);
        if (a == null || a.dogs.isEmpty()) return "?1";
        StringBuilder r = new StringBuilder("|");
        for (int i = 0; i < a.dogs.size(); i++) {
            Dog d = a.dogs.get(i);
            if (i > 0) r.append('|');
            r.append(d.id).append('^').append(d.name).append('^').append(join(d.stats)).append("^3^")
                    .append(join(d.limits)).append('^').append(join(d.skillLevels)).append('^')
                    .append(d.gender).append('^').append(join(d.skillPoints));
        }
        return r.append('$').toString();
    }

    /**
     * head: 34|3|seven records|0|0|five earned-point counters|uid|pwd|dog id or new|
     * tail: |gender|4.3.13|four limits|four gem bonuses$
     */
    String upload(String[] head, String name, String tail) {
        Account a = login(head[16], head[17]);
        if (a == null) return ERROR;
        Dog d = head[18].equals("new") ? newDog(a) : ownDog(a, head[18]);
        if (d == null) return ERROR;
        String[] t = tail.substring(1, tail.length() - 1).split("\\|");
        d.name = name;
        d.gender = t[0];
        for (int i = 0; i < 7; i++) d.records[i] = Integer.parseInt(head[2 + i]);
        for (int i = 0; i < 4; i++) {
            d.limits[i] = Integer.parseInt(t[2 + i]);
            d.stats[i] = Math.min(d.stats[i] + Integer.parseInt(t[6 + i]), d.limits[i]);
        }
        for (int i = 0; i < 5; i++) addSkillPoints(d, i, Integer.parseInt(head[11 + i]));
        int[] gems = a.giftedGems;
        a.giftedGems = new int[4];
        // Earned points bring one gem of a random kind from the mine, on top of the gifts.
        for (int i = 11; i < 16; i++) {
            if (Integer.parseInt(head[i]) > 0) {
                gems[random.nextInt(4)]++;
                break;
            }
        }
        return "|" + d.id + "^" + join(d.stats) + "^" + join(d.skillLevels) + "^" + join(d.skillPoints)
                + "^" + join(gems) + "$";
    }

    /** The client's own rule (LevelCanvas.applyResults): a level costs level*level*20+100 points. */
    static void addSkillPoints(Dog d, int skill, int earned) {
        int points = d.skillPoints[skill] + earned;
        int[][] spread = {{1, 0, 0, 2}, {2, 0, 0, 1}, {1, 1, 0, 1}, {0, 2, 1, 0}, {1, 1, 1, 0}};
        for (int lv = d.skillLevels[skill]; points >= lv * lv * 20 + 100; lv = d.skillLevels[skill]) {
            points -= lv * lv * 20 + 100;
            d.skillLevels[skill]++;
            for (int s = 0; s < 4; s++) d.stats[s] = Math.min(d.stats[s] + spread[skill][s], d.limits[s]);
        }
        d.skillPoints[skill] = points;
    }

    String ranking(int game) {
        List<Dog> ranked = new ArrayList<>();
        for (Dog d : dogs.values()) if (game >= 0 && game < 7 && d.records[game] > 0) ranked.add(d);
        if (ranked.isEmpty()) return "?1";
        ranked.sort((x, y) -> y.records[game] - x.records[game]);
        StringBuilder r = new StringBuilder("|");
        for (int i = 0; i < ranked.size() && i < 7; i++) {
            if (i > 0) r.append('|');
            r.append(ranked.get(i).owner.uid).append('^').append(ranked.get(i).records[game]).append('^').append(i + 1);
        }
        return r.append('$').toString();
    }

    String sendMail(String[] f, String text) {
        if (login(f[2], f[3]) == null) return ERROR;
        if (!accounts.containsKey(f[4])) return "?1";
        mails.put(nextMailId++, new String[]{f[4], text, f[2]});
        return "|";
    }

    String listMail(String[] f) {
        if (login(f[2], f[3]) == null) return ERROR;
        StringBuilder r = new StringBuilder();
        for (Map.Entry<Integer, String[]> m : mails.entrySet()) {
            if (!m.getValue()[0].equals(f[2])) continue;
            r.append('|').append(m.getKey()).append('^').append(m.getValue()[1]).append('^').append(m.getValue()[2]);
        }
        return r.length() == 0 ? "?2" : r.append('$').toString();
    }

    String deleteMail(String[] f) {
        if (login(f[2], f[3]) == null) return ERROR;
        Integer id;
        try {
            id = Integer.valueOf(f[4]);
        } catch (NumberFormatException e) {
            return ERROR;
        }
        String[] m = mails.get(id);
        if (m == null || !m[0].equals(f[2])) return ERROR;
        mails.remove(id);
        return "|";
    }

    String giveGems(String[] f) {
        if (login(f[2], f[3]) == null) return ERROR;
        Account to = accounts.get(f[4]);
        if (to == null) return "?1";
        to.giftedGems[Integer.parseInt(f[5]) - 1] += Integer.parseInt(f[6]);
        return "|";
    }

    String nurseryStatus(String[] f) {
        Dog d = ownDog(login(f[2], f[3]), f[4]);
        if (d == null) return ERROR;
        if (d.babyWaiting) return "|2^^$";
        String from = "";
        for (Dog o : dogs.values()) if (o.appliedTo == d) { from = o.id; break; }
        return "|0^" + (d.appliedTo == null ? "" : d.appliedTo.id) + "^" + from + "$";
    }

    String apply(String[] f) {
        Dog own = ownDog(login(f[2], f[3]), f[5]);
        if (own == null) return ERROR;
        Dog target = dogs.get(f[4]);
        if (target == null) return "?4";
        if (target.gender.equals(own.gender)) return "?3";
        if (target.marriedTo != null || own.marriedTo != null) return "?2";
        own.appliedTo = target;
        return "|";
    }

    /** 同意邀请 (accept) or 拒绝邀请 (refuse) the application of dog f[4] to own dog f[5]. */
    String answerApplication(String[] f, boolean accept) {
        Dog own = ownDog(login(f[2], f[3]), f[5]);
        Dog from = dogs.get(f[4]);
        if (own == null || from == null || from.appliedTo != own) return ERROR;
        from.appliedTo = null;
        if (accept) {
            own.marriedTo = from;
            from.marriedTo = own;
            own.babyWaiting = true;
            from.babyWaiting = true;
        }
        return "|1";
    }

    String withdraw(String[] f) {
        Dog own = ownDog(login(f[2], f[3]), f[4]);
        if (own == null || own.appliedTo == null) return ERROR;
        own.appliedTo = null;
        return "|1";
    }

    /** A new dog of the chosen gender, named after and averaged from the two parents. */
    String claim(String[] f) {
        Dog parent = ownDog(login(f[2], f[3]), f[4]);
        if (parent == null || !parent.babyWaiting || parent.marriedTo == null) return ERROR;
        Dog other = parent.marriedTo;
        parent.babyWaiting = false;
        Dog baby = newDog(parent.owner);
        baby.gender = f[5].equals("0") ? "0" : "1";
        baby.name = initial(parent.name) + initial(other.name) + "\u5b9d\u5b9d";
        for (int i = 0; i < 4; i++) {
            baby.stats[i] = (parent.stats[i] + other.stats[i]) / 2;
            baby.limits[i] = baby.stats[i] * 10;
        }
        return "|" + baby.id + "^" + baby.name + "^" + baby.gender + "^" + join(baby.stats) + "$";
    }

    static String initial(String name) {
        return name.isEmpty() ? "" : name.substring(0, 1);
    }

    static String join(int[] values) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < values.length; i++) b.append(i > 0 ? "^" : "").append(values[i]);
        return b.toString();
    }
}
