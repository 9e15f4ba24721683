/*
 * At construction, the seeded comments get ids 1 to n in file order. One synchronized handler
 * counts each request, matches the token header to a user and dispatches on the path: avatar
 * image, room info, the log page above a comment id, or a posted comment. Any other path gets an
 * HTML body. Every answer goes out with status 200. A refusal carries errno 1 and a message, and a
 * success carries errno 0 with results. Because the handler locks the instance, a caller
 * synchronizing on it holds every request back.
 */
package stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for the classroom API server, which can't be had here: a small working replacement on
 * 127.0.0.1 and a free port. It answers LivePresenter's three calls and serves each user's avatar as
 * a PNG of one solid colour. Users, course videos and the first comments come from
 * stubs/classroom.json; comments posted later are kept in memory.
 */
public class ClassroomApiStub {

    static class User {
        int id;
        String name;
        String token;
    }

    static class Video {
        int id;
        String title;
        int owner;
        int room_user;
    }

    static class Comment {
        int id;
        int course_video_id;
        int userinfo_id;
        String content;
    }

    static class Data {
        List<User> users;
        List<Video> videos;
        List<Comment> comments;
    }

    private static final Pattern ROOM = Pattern.compile("/api/course_video/(\\d+)/channel/");
    private static final Pattern LOGS =
            Pattern.compile("/api/chatroom/logs/\\?course_video_id=(\\d+)&max_comment_id=(\\d+)");
    private static final Pattern AVATAR = Pattern.compile("/avatar/(\\d+)\\.png");

    /** Every request served, so that a test can tell whether the app still calls. */
    public final AtomicInteger requests = new AtomicInteger();
    private final Gson mGson = new Gson();
    private final Data mData;
    private final Map<Integer, Set<Integer>> mWatchers = new HashMap<>();
    private final HttpServer mServer;

    public ClassroomApiStub() throws IOException {
        mData = mGson.fromJson(new String(Files.readAllBytes(Paths.get("stubs/classroom.json")),
                StandardCharsets.UTF_8), Data.class);
        for (int i = 0; i < mData.comments.size(); i++) {
            mData.comments.get(i).id = i + 1;
        }
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        String path = exchange.getRequestURI().getPath();
        User user = null;
        for (User u : mData.users) {
            if (u.token.equals(exchange.getRequestHeaders().getFirst("token"))) user = u;
        }
        Matcher room = ROOM.matcher(path);
        Matcher avatar = AVATAR.matcher(path);
        Matcher logs = LOGS.matcher(exchange.getRequestURI().toString());
        byte[] out;
        if (avatar.matches()) {
            BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
            Graphics graphics = image.getGraphics();
            graphics.setColor(Color.getHSBColor(Integer.parseInt(avatar.group(1)) * 0.23f, 0.6f, 0.8f));
            graphics.fillRect(0, 0, 32, 32);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            out = png.toByteArray();
            exchange.getResponseHeaders().set("Content-Type", "image/png");
        } else {
            Object reply;
            if (room.matches()) {
                reply = room(user, video(Integer.parseInt(room.group(1))));
            } else if (logs.matches()) {
                reply = logs(video(Integer.parseInt(logs.group(1))), Integer.parseInt(logs.group(2)));
            } else if (path.equals("/api/chatroom/") && exchange.getRequestMethod().equals("POST")) {
                try (Reader body = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
                    reply = add(user, mGson.fromJson(body, Comment.class));
                }
            } else {
                // An unknown address gets an HTML error page, as from a web server.
                reply = "<h1>Not Found</h1>";
            }
            out = (reply instanceof String ? (String) reply : mGson.toJson(reply)).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(out);
        }
    }

    private Object room(User user, Video video) {
        if (user == null) return refuse("登录已失效，请重新登录");
        if (video == null) return refuse("课程视频不存在");
        mWatchers.computeIfAbsent(video.id, (id) -> new HashSet<>()).add(user.id);
        User host = user(video.room_user);
        User owner = user(video.owner);
        return ok(map("userinfo_id", host.id, "userinfo_nickname", host.name,
                "userinfo_avatar_url", avatarUrl(host),
                "white_date", map("id", video.id),
                "channel_data", map("id", video.id, "is_end", false,
                        "course", map("id", video.id, "title", video.title,
                                "userinfo_id", owner.id, "userinfo_name", owner.name),
                        "course_video", map("id", video.id, "course_id", video.id, "name", video.title))));
    }

    /** The video's comments above maxCommentId, newest first, and the highest id now known. */
    private Object logs(Video video, int maxCommentId) {
        if (video == null) return refuse("课程视频不存在");
        List<Object> page = new ArrayList<>();
        int newest = maxCommentId;
        for (int i = mData.comments.size() - 1; i >= 0; i--) {
            Comment comment = mData.comments.get(i);
            if (comment.course_video_id == video.id && comment.id > maxCommentId) {
                User author = user(comment.userinfo_id);
                page.add(map("id", comment.id, "content", comment.content,
                        "userinfo", map("id", author.id, "name", author.name, "avatar_url", avatarUrl(author))));
                newest = Math.max(newest, comment.id);
            }
        }
        return ok(map("is_shut_up", false, "chat_logs", page, "max_comment_id", newest,
                "watching_num", mWatchers.getOrDefault(video.id, new HashSet<>()).size()));
    }

    private Object add(User user, Comment comment) {
        if (user == null) return refuse("登录已失效，请重新登录");
        if (video(comment.course_video_id) == null) return refuse("课程视频不存在");
        if (comment.content == null || comment.content.trim().isEmpty()) return refuse("评论内容不能为空");
        comment.id = mData.comments.size() + 1;
        comment.userinfo_id = user.id;
        mData.comments.add(comment);
        return ok(null);
    }

    private Video video(int id) {
        for (Video video : mData.videos) {
            if (video.id == id) return video;
        }
        return null;
    }

    private User user(int id) {
        for (User user : mData.users) {
            if (user.id == id) return user;
        }
        return null;
    }

    private String avatarUrl(User user) {
        return url() + "/avatar/" + user.id + ".png";
    }

    private static Map<String, Object> ok(Object results) {
        return map("errno", 0, "results", results);
    }

    private static Map<String, Object> refuse(String message) {
        return map("errno", 1, "message", message);
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
