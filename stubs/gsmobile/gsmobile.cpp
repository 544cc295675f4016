// gsmobile.cpp — a plain stand-in for the app's native core `gsmobile`.
//
// The real engine (networking, audio, video codecs, the proxy tunnel) is not available. This
// library plays one in-process server and this one user, for tests and for the app's start
// under Robolectric. It exports the symbols that the app's unchanged UniFFI/JNA bindings
// (src/main/java/uniffi/gsmobile) call. It does no networking, codec or tunnel work: every
// answer is computed from what the app sent it and from the optional world file below.
//
// Build: g++ -std=c++17 -O1 -shared -fPIC -o libgsmobile.so gsmobile.cpp -lpthread
//        (needs Debian's nlohmann-json3-dev)
//
// Files in the data dir (the dataDir given to core_new):
//   settings.json  settings_json() / save_settings_json(); unknown keys are kept
//   accounts.json  accounts made by AuthRegister (e-mail, salted FNV hash, token, profile)
//   core.log       lines from core_log() (the last data dir given to core_new)
//   feedback.log   lines from send_feedback(); its image, if any, as feedback-<ms>.jpg
//   world.json     optional input, read at Connect / FetchPublicServers / Discover; never written
//
// world.json (every key optional):
// {
//   "public_servers": [ {"name":"Север","host":"north.example","port":7001,"region":"RU",
//                        "ping_ms":40,"online":true} ],     -> snapshot public_servers, as given
//   "discovered":     [ {"addr":"192.168.1.5:7001",
//                        "reply":{"server_name":"Дача","control_port":7001,"user_count":2}} ],
//                                                          -> snapshot discovered, as given
//   "admin_pass": "secret",      Connect's admin_pass must equal it to become admin
//   "admins": ["boss@mail.test"], accounts (e-mail) that are the server's admins once signed in
//   "channels": [ {"name":"Штаб","password":"1234","theme":2} ],   made on the server at Connect
//        ("proxy": {"host":"px.example","port":1080,"user":"u","pass":"p","share":2,"apps":[…]}:
//        the proxy its owner, someone else, gave the channel; share 2 shows it to members)
//   "users": [ {"id":2,"account":102,"nick":"Оля","channel":"Штаб"} ],
//        other people online on the server: session id, account id (0/absent: a guest),
//        nick, and the channel they sit in (by name; absent: the lobby; made if missing);
//        "video":"…" makes that user stream: its bytes come to poll_video_frame as their H.264
//        key frames, five a second, while video is active and they sit in your channel
//   "events": [ {"after_ms":1500,"from":2,"text":"Всем привет"},   a message in the channel
//               {"after_ms":3000,"from":2,"dm":"Привет!"},         where user 2 sits / a DM
//               {"after_ms":4000,"lost":5000} ]                    the link drops for 5 s
//        fired once after each Connect, at the given delay; while the link is down the session
//        is Reconnecting and refuses commands and DMs
//   "lexicon": { "0": {"accent_preset":3, "leader":"Старший"} }    lexicon_json(theme), as given
// }
// A world.json that cannot be read or parsed sets public_servers_error on FetchPublicServers
// and is otherwise treated as empty. Every address reaches the same kind of server; each
// normalized address keeps its own channels, messages and files for the life of the process.
//
// ABI: UniFFI 0.29 scalar/RustBuffer conventions, big-endian inside buffers, contract version 29,
// checksums = low 16 bits of 32-bit FNV-1a over the symbol name after "uniffi_gsmobile_checksum_".

#include <nlohmann/json.hpp>

#include <algorithm>
#include <atomic>
#include <cerrno>
#include <chrono>
#include <cmath>
#include <condition_variable>
#include <cctype>
#include <cstdint>
#include <cstdio>
#include <cstdlib>
#include <cstring>
#include <ctime>
#include <deque>
#include <fstream>
#include <map>
#include <mutex>
#include <optional>
#include <random>
#include <set>
#include <sstream>
#include <string>
#include <sys/stat.h>
#include <thread>
#include <vector>

using json = nlohmann::json;
using std::string;
using i64 = int64_t;
using Reply = std::optional<string>;  // a command's answer: nothing, or the text of a refusal

// The app's own default address is ChannelPrefs.DEFAULT_ADDR = "voice.example:7001" (a placeholder
// host); its port, 7001, is also what Snapshot.parseLanServer falls back to. So 7001 it is.
static constexpr int DEFAULT_PORT = 7001;
static constexpr uint32_t APP_VERSION = 157;   // BuildConfig.VERSION_CODE of the app it ships with
static constexpr int SAMPLE_RATE = 48000;      // VoiceService: 48 kHz mono 16-bit PCM
static const char* LOBBY = "Лобби";

// ───────────────────────────── small helpers ─────────────────────────────

static i64 now_ms() {
    using namespace std::chrono;
    return duration_cast<milliseconds>(system_clock::now().time_since_epoch()).count();
}

static string trim(const string& s) {
    const char* ws = " \t\r\n\v\f";
    size_t a = s.find_first_not_of(ws);
    if (a == string::npos) return "";
    return s.substr(a, s.find_last_not_of(ws) - a + 1);
}

// Lower-cases ASCII and Russian Cyrillic (UTF-8); other bytes stay as they are.
static string lower(const string& s) {
    string r;
    for (size_t i = 0; i < s.size(); i++) {
        unsigned char c = s[i];
        if (c >= 'A' && c <= 'Z') { r += char(c + 32); continue; }
        if (c == 0xD0 && i + 1 < s.size()) {
            unsigned char d = s[i + 1];
            if (d >= 0x90 && d <= 0x9F) { r += char(0xD0); r += char(d + 0x20); i++; continue; }
            if (d >= 0xA0 && d <= 0xAF) { r += char(0xD1); r += char(d - 0x20); i++; continue; }
            if (d == 0x81) { r += char(0xD1); r += char(0x91); i++; continue; }
        }
        r += char(c);
    }
    return r;
}

// At most n bytes of s, never cutting a UTF-8 sequence; "…" marks a cut.
static string snippet(const string& s, size_t n = 80) {
    if (s.size() <= n) return s;
    size_t k = n;
    while (k > 0 && (static_cast<unsigned char>(s[k]) & 0xC0) == 0x80) k--;
    return s.substr(0, k) + "…";
}

static bool read_file(const string& path, string& out) {
    std::ifstream f(path, std::ios::binary);
    if (!f) return false;
    std::ostringstream ss;
    ss << f.rdbuf();
    if (f.bad()) return false;
    out = ss.str();
    return true;
}

static bool write_file(const string& path, const string& data) {
    std::ofstream f(path, std::ios::binary | std::ios::trunc);
    if (!f) return false;
    f.write(data.data(), std::streamsize(data.size()));
    return bool(f);
}

static void append_file(const string& path, const string& data) {
    std::ofstream f(path, std::ios::binary | std::ios::app);
    if (f) f << data;
}

static string clock_text(i64 ms) {
    time_t t = time_t(ms / 1000);
    struct tm tm;
    localtime_r(&t, &tm);
    char b[32];
    strftime(b, sizeof b, "%Y-%m-%d %H:%M:%S", &tm);
    return b;
}

static std::mt19937_64& rng() {
    static std::mt19937_64 g{std::random_device{}()};
    return g;
}

static string random_digits(int n) {
    string s;
    for (int i = 0; i < n; i++) s += char('0' + rng()() % 10);
    return s;
}

static string random_hex(int n) {
    static const char* hx = "0123456789abcdef";
    string s;
    for (int i = 0; i < n; i++) s += hx[rng()() % 16];
    return s;
}

static string fnv64_hex(const string& s) {
    uint64_t h = 1469598103934665603ull;
    for (unsigned char c : s) { h ^= c; h *= 1099511628211ull; }
    char b[17];
    snprintf(b, sizeof b, "%016llx", (unsigned long long)h);
    return b;
}

static string base_name(const string& path) {
    size_t p = path.find_last_of("/\\");
    return p == string::npos ? path : path.substr(p + 1);
}

// The kind of a posted file, by extension: what MediaScreen tells apart ("Image", "Video");
// anything else is "Other", the app's own default (voice memos are told apart by ".wav").
static string file_kind(const string& name) {
    size_t p = name.find_last_of('.');
    string e = p == string::npos ? "" : lower(name.substr(p + 1));
    for (const char* x : {"jpg", "jpeg", "png", "gif", "webp", "bmp", "heic", "heif"})
        if (e == x) return "Image";
    for (const char* x : {"mp4", "m4v", "mkv", "webm", "mov", "3gp", "avi"})
        if (e == x) return "Video";
    return "Other";
}

static const char* plural(uint64_t n, const char* one, const char* few, const char* many) {
    uint64_t d100 = n % 100, d10 = n % 10;
    if (d100 >= 11 && d100 <= 14) return many;
    if (d10 == 1) return one;
    if (d10 >= 2 && d10 <= 4) return few;
    return many;
}

static string people_text(uint64_t n) {
    return std::to_string(n) + " " + plural(n, "человек", "человека", "человек");
}

// JSON accessors that never throw on a missing key or a wrong type.
static const json& at(const json& p, const char* k) {
    static const json none;
    if (!p.is_object()) return none;
    auto it = p.find(k);
    return it == p.end() ? none : *it;
}
static i64 num(const json& v, i64 d = 0) {
    if (v.is_number_integer()) return v.get<i64>();
    if (v.is_number_float()) return i64(v.get<double>());
    return d;
}
static i64 I(const json& p, const char* k, i64 d = 0) { return num(at(p, k), d); }
static string S(const json& p, const char* k) {
    const json& v = at(p, k);
    return v.is_string() ? v.get<string>() : "";
}
static bool B(const json& p, const char* k, bool d = false) {
    const json& v = at(p, k);
    return v.is_boolean() ? v.get<bool>() : d;
}
static double dec(float v) { char b[32]; snprintf(b, sizeof b, "%g", double(v)); return strtod(b, nullptr); }
static string dump(const json& j) { return j.dump(-1, ' ', false, json::error_handler_t::replace); }

// ───────────────────────────── addresses ─────────────────────────────

// A host name, an IPv4 address or a bracketed IPv6 address; non-ASCII (IDN) labels are let through.
static bool valid_host(const string& h) {
    if (h.empty() || h.size() > 253) return false;
    if (h.front() == '[') {
        if (h.size() < 4 || h.back() != ']') return false;
        for (size_t i = 1; i + 1 < h.size(); i++)
            if (!isxdigit((unsigned char)h[i]) && h[i] != ':' && h[i] != '.') return false;
        return h.find(':') != string::npos;
    }
    size_t start = 0;
    while (true) {
        size_t dot = h.find('.', start);
        string label = h.substr(start, dot == string::npos ? string::npos : dot - start);
        if (label.empty() || label.size() > 63 || label.front() == '-' || label.back() == '-') return false;
        for (unsigned char c : label)
            if (!(isalnum(c) || c == '-' || c == '_' || c >= 0x80)) return false;
        if (dot == string::npos) return true;
        start = dot + 1;
    }
}

// "Host:port" with the host lower-cased and the default port filled in; nullopt if unreadable.
static std::optional<string> parse_addr(const string& in) {
    string t = trim(in), host, port;
    if (t.empty()) return std::nullopt;
    if (t.front() == '[') {
        size_t e = t.find(']');
        if (e == string::npos) return std::nullopt;
        host = t.substr(0, e + 1);
        string rest = t.substr(e + 1);
        if (!rest.empty()) {
            if (rest[0] != ':') return std::nullopt;
            port = rest.substr(1);
        }
    } else {
        size_t c = t.find(':');
        if (c != string::npos && t.find(':', c + 1) != string::npos) return std::nullopt;
        host = t.substr(0, c);
        if (c != string::npos) port = t.substr(c + 1);
    }
    host = lower(host);
    if (!valid_host(host)) return std::nullopt;
    long p = DEFAULT_PORT;
    if (!port.empty() || t.back() == ':') {
        if (port.empty() || port.size() > 5 || port.find_first_not_of("0123456789") != string::npos)
            return std::nullopt;
        p = std::stol(port);
        if (p < 1 || p > 65535) return std::nullopt;
    }
    return host + ":" + std::to_string(p);
}

static std::optional<string> proxy_host_error(const string& raw) {
    string h = trim(raw);
    if (h.empty()) return string("Укажи адрес прокси");
    if (h.find_first_of(" \t/?#@") != string::npos || h.find("://") != string::npos)
        return string("Адрес прокси — только имя хоста или IP, без схемы, пути и пробелов");
    string l = lower(h);
    if (l.find(':') != string::npos && l.front() != '[') l = "[" + l + "]";  // a bare IPv6 address
    if (!valid_host(l)) return string("Не похоже на адрес: «" + h + "»");
    return std::nullopt;
}

// ───────────────────────────── server model ─────────────────────────────

struct Line { i64 ts = 0, user = 0, acc = 0; string nick, body; };
struct Poll {
    string question, author;
    i64 author_user = 0;
    std::vector<string> options;
    std::map<i64, int> votes;  // user id -> option
    bool closed = false;
};
struct Msg : Line {
    bool system = false, edited = false, reply = false;
    i64 file = 0;
    string reply_nick, reply_snippet;
    std::map<string, std::set<i64>> reactions;  // emoji -> user ids
    std::vector<Line> comments;
    std::optional<Poll> poll;
};
struct Pinned { i64 msg_ts; string nick, snippet; };
struct Role { string name, duty; i64 freq; };
struct Member { string nick; i64 last_seen = 0; };
struct Chan {
    i64 id = 0, parent = 0;  // parent != 0: a room under that channel
    string name, password;
    i64 theme = 0, owner = 0, owner_acc = 0;  // owner: the creator's user id, 0 for none
    bool voice = true, temp = false;
    i64 expires_at = 0;
    string emblem;
    i64 emblem_ver = 0;
    string pin;
    i64 pin_expires = 0;
    std::vector<Msg> msgs;
    std::vector<Pinned> pinned;
    std::vector<Role> roles;
    json proxy;  // null, or the channel's proxy settings
    i64 proxy_ver = 0;
    std::map<i64, Member> members;  // account -> member
    std::vector<i64> maps;          // file ids on the channel's board
};
struct StoredFile { string name, kind, data; i64 from = 0, owner_acc = 0; };
struct DmLine { i64 from = 0, ts = 0; string body, image; bool has_image = false; };
struct Dialog { std::vector<DmLine> lines; int unread = 0; };
struct Server {
    std::map<i64, Chan> chans;
    i64 next_id = 1, next_file = 1, last_ts = 0;
    std::map<i64, StoredFile> files;
    std::map<i64, std::map<i64, Dialog>> dms;  // my account (0: guest) -> peer account -> dialog
    std::set<i64> banned;                      // user ids
    std::set<i64> consent;                     // channels whose proxy this user agreed to
    i64 ts() { last_ts = std::max(now_ms(), last_ts + 1); return last_ts; }
};
struct User {
    i64 id = 0, acc = 0, channel = 0, freq = 0;
    string nick, status = "Online", role, video;
    bool me = false, has_role = false, server_muted = false, commander = false;
    uint32_t vseq = 0;
};
struct Event { i64 at = 0; json ev; bool done = false; };
struct PmLine { bool from_me; string body; i64 ts; };
struct Session {
    json conn = "Disconnected";
    string addr;  // the normalized address, the key of the server
    Server* srv = nullptr;
    i64 my = 0, acc = 0, cur = 0, thread_root = 0, active_freq = 0;
    string email;
    bool admin = false, pass_admin = false;  // pass_admin: by Connect's admin_pass, not by the account
    std::vector<User> users;
    std::vector<Event> events;
    std::set<i64> members_req;
    std::map<i64, std::vector<PmLine>> pms;
    std::set<i64> pm_unread;
    json channel_pin, site_login, vote, reveal;  // null when absent
    i64 vote_deadline = 0;
    json pending;          // a Connect still "on the wire": finished by tick() at pending_at
    i64 pending_at = 0;
    i64 lost_until = 0;    // a dropped link ("lost" event): Reconnecting until then
};
struct Frame { uint64_t user; uint8_t codec; bool key; uint32_t seq; uint8_t rot; string data; };

// ───────────────────────────── the core ─────────────────────────────

struct Core {
    std::mutex mu;
    std::atomic<int> refs{1};
    uint64_t listener = 0;
    const void* vtable = nullptr;  // the listener table registered last when this core was made
    string dir, last;
    uint64_t rev = 1;
    bool want_commit = false;

    std::map<string, Server> servers;
    Session s;
    json settings = json::object();
    json public_servers = json::array(), discovered = json::array(), ps_error;
    json auth_error, file_progress = json::object(), voice_texts = json::object();
    std::optional<string> join_denied, channel_gone, pin_joined, yandex_url;
    std::optional<std::vector<string>> renamed;

    // voice
    bool muted = false, deafened = false, voice_active = false, ptt = false;
    bool vox_enabled = false, vox_open = false;
    float vox_thr = 0.03f, mic_gain = 1.0f, level = 0;
    i64 vox_hang = 800, vox_last_loud = 0, jitter = 60;
    bool memo_on = false;
    string memo;
    std::map<i64, float> volumes;
    std::set<i64> muted_users;
    std::optional<i64> active_dm;
    string avatar;
    i64 avatar_ver = 0;

    // video
    bool video_active = true;
    std::deque<Frame> frames;
    uint32_t vseq = 0;
    uint64_t vdropped = 0, vdropped_told = 0;
    std::vector<uint32_t> wanted_params;
    uint8_t wanted_codecs = 0;
    std::vector<uint64_t> watched;
    std::vector<float> watched_volumes;

    // proxy bridge
    bool pb_running = false, pb_quic = false;
    string pb_host, pb_user;
    int pb_port = 0, pb_fd = -1;
    i64 pb_since = 0, pb_starts = 0, pb_upstreams = 0;

    std::thread timer;
    std::condition_variable cv;
    bool stopping = false;

    // ── basics ──
    bool connected() const { return s.srv != nullptr; }
    Server& srv() { return *s.srv; }
    Chan* chan(i64 id) {
        if (!connected()) return nullptr;
        auto it = srv().chans.find(id);
        return it == srv().chans.end() ? nullptr : &it->second;
    }
    i64 parent_or_self(i64 id) {
        Chan* c = chan(id);
        return c && c->parent ? c->parent : id;
    }
    User* user(i64 id) {
        for (auto& u : s.users) if (u.id == id) return &u;
        return nullptr;
    }
    User* me() { return connected() ? user(s.my) : nullptr; }
    Chan* here() { return chan(s.cur); }
    bool can_manage(const Chan& c) {
        if (s.admin) return true;
        if (c.owner && c.owner == s.my) return true;
        if (c.parent) { Chan* p = chan(c.parent); return p && p->owner && p->owner == s.my; }
        return false;
    }
    bool on_air() {
        User* m = me();
        return m && voice_active && !muted && !m->server_muted && (ptt || vox_open);
    }
    bool wants_capture() { return memo_on || (connected() && voice_active && !muted && (ptt || vox_enabled)); }
    static Reply offline() { return string("Нет подключения к серверу"); }

    void save_settings() { write_file(dir + "/settings.json", settings.dump(2)); }
    void set(const char* k, const json& v) { settings[k] = v; save_settings(); }
    void load_audio_settings() {
        vox_enabled = B(settings, "vox_enabled", vox_enabled);
        if (at(settings, "vox_threshold").is_number()) vox_thr = settings["vox_threshold"].get<float>();
        vox_hang = I(settings, "vox_hangover_ms", vox_hang);
        if (at(settings, "mic_gain").is_number()) mic_gain = settings["mic_gain"].get<float>();
        jitter = I(settings, "jitter_ms", jitter);
    }

    json load_world(string* err) {
        string text;
        string path = dir + "/world.json";
        struct stat st;
        if (stat(path.c_str(), &st) != 0) return json::object();
        if (!read_file(path, text)) {
            if (err) *err = "Не удалось прочитать world.json: " + string(strerror(errno));
            return json::object();
        }
        try {
            json w = json::parse(text);
            if (w.is_object()) return w;
            if (err) *err = "world.json: ожидался объект";
        } catch (const std::exception& e) {
            if (err) *err = string("world.json не разобран: ") + e.what();
        }
        return json::object();
    }

    json load_accounts() {
        string t;
        if (read_file(dir + "/accounts.json", t)) {
            try {
                json j = json::parse(t);
                if (j.is_object() && at(j, "accounts").is_array()) return j;
            } catch (...) {}
        }
        return {{"accounts", json::array()}};
    }
    void save_accounts(const json& j) { write_file(dir + "/accounts.json", j.dump(2)); }

    // ── snapshot ──
    json line_json(const Line& l) { return {{"nick", l.nick}, {"body", l.body}, {"ts", l.ts}, {"system", false}}; }
    json msg_json(const Msg& m) {
        json j = line_json(m);
        j["system"] = m.system;
        if (m.file) {
            auto f = srv().files.find(m.file);
            if (f != srv().files.end())
                j["file"] = {{"file_id", m.file}, {"from", f->second.from}, {"owner_acc", f->second.owner_acc},
                             {"name", f->second.name}, {"kind", f->second.kind},
                             {"size", f->second.data.size()}, {"thumb", f->second.kind == "Image"}};
        }
        if (m.reply) j["reply"] = {{"nick", m.reply_nick}, {"snippet", m.reply_snippet}};
        return j;
    }
    string peer_nick(i64 acc) {
        for (auto& u : s.users) if (u.acc == acc) return u.nick;
        json accounts = load_accounts();
        for (auto& a : accounts["accounts"])
            if (I(a, "acc") == acc && !S(a, "nick").empty()) return S(a, "nick");
        return "#" + std::to_string(acc);
    }
    bool acc_online(i64 acc) {
        for (auto& u : s.users) if (acc && u.acc == acc) return true;
        return false;
    }

    json snapshot() {
        json o;
        bool on = connected();
        User* m = me();
        o["conn"] = s.conn;
        o["server"] = on ? s.addr : "";
        o["my_user"] = on ? json(s.my) : json();
        o["my_acc"] = on && s.acc ? json(s.acc) : json();
        o["is_admin"] = on && s.admin;
        o["my_status"] = m ? m->status : "Online";
        o["current_channel"] = on ? json(s.cur) : json();
        o["public_servers"] = public_servers;
        o["public_servers_error"] = ps_error;
        o["discovered"] = discovered;
        o["muted"] = muted;
        o["deafened"] = deafened;
        o["voice_active"] = voice_active;
        o["ptt_active"] = ptt;
        o["ping_ms"] = nullptr;
        o["history_has_more"] = false;
        o["typing"] = json::array();
        o["auth_error"] = auth_error;
        o["site_login"] = s.site_login;
        o["file_progress"] = file_progress;
        o["voice_texts"] = voice_texts;
        o["account_email"] = on && s.acc ? json(s.email) : json();
        o["account_bio"] = nullptr;
        o["account_accent"] = nullptr;
        json accounts = on && s.acc ? load_accounts() : json();
        if (on && s.acc)
            for (auto& a : accounts["accounts"])
                if (I(a, "acc") == s.acc) { o["account_bio"] = at(a, "bio"); o["account_accent"] = at(a, "accent"); }

        json chans = json::array(), rooms = json::array(), themes = json::object(), activity = json::object(),
             roles = json::object(), users = json::array(), roster = json::object(), on_air_ids = json::array();
        json messages = json::array(), meta = json::object(), polls = json::object(), pinned = json::array(),
             edited = json::array(), members = json::object(), dms = json::object(), peers = json::array();
        json pms = json::object(), pm_names = json::object(), pm_unread = json::array();
        o["channel_proxy"] = nullptr;
        o["thread"] = nullptr;
        o["current_theme"] = 0;
        if (on) {
            for (auto& [id, c] : srv().chans) {
                i64 count = 0;
                for (auto& u : s.users) if (c.parent ? u.channel == id : parent_or_self(u.channel) == id) count++;
                string key = std::to_string(id);
                if (!c.msgs.empty()) activity[key] = c.msgs.back().ts;
                if (c.parent) {
                    rooms.push_back({{"id", id}, {"parent", c.parent}, {"name", c.name}, {"user_count", count},
                                     {"voice", c.voice}, {"temp", c.temp}, {"expires_at", c.expires_at},
                                     {"owner_acc", c.owner_acc}});
                    continue;
                }
                chans.push_back({{"id", id}, {"name", c.name}, {"user_count", count},
                                 {"has_password", !c.password.empty()}, {"owner", c.owner ? json(c.owner) : json()},
                                 {"has_emblem", !c.emblem.empty()}, {"emblem_ver", c.emblem_ver}});
                themes[key] = c.theme;
                if (!c.roles.empty()) {
                    json r = json::array();
                    for (auto& x : c.roles) r.push_back({{"name", x.name}, {"freq", x.freq}, {"duty", x.duty}});
                    roles[key] = r;
                }
                if (s.members_req.count(id)) {
                    json list = json::array();
                    for (auto& [acc, mem] : c.members)
                        list.push_back({{"acc", acc}, {"nick", mem.nick}, {"online", acc_online(acc)},
                                        {"last_seen", acc_online(acc) ? 0 : mem.last_seen}});
                    members[key] = list;
                }
            }
            for (auto& u : s.users) {
                bool air = u.me && on_air();
                users.push_back({{"user_id", u.id}, {"nickname", u.nick}, {"channel_id", u.channel},
                                 {"speaking", air}, {"muted", u.me && muted}, {"is_admin", u.me && s.admin},
                                 {"status", u.status}, {"server_muted", u.server_muted},
                                 {"has_avatar", u.me && !avatar.empty()}, {"avatar_ver", u.me ? avatar_ver : 0},
                                 {"is_commander", u.commander}, {"role", u.has_role ? json(u.role) : json()},
                                 {"freq", u.freq}});
                if (u.acc) roster[std::to_string(u.id)] = u.acc;
                if (air) on_air_ids.push_back(u.id);
            }
            if (Chan* gate = chan(parent_or_self(s.cur))) {
                o["current_theme"] = gate->theme;
                // its owner (or an admin) always gets it; members only with share 2, «всем участникам»
                if (gate->proxy.is_object() && (can_manage(*gate) || I(gate->proxy, "share") == 2)) {
                    json p = gate->proxy;
                    p["channel_id"] = gate->id;
                    p["ver"] = gate->proxy_ver;
                    p["consent"] = srv().consent.count(gate->id) > 0;
                    o["channel_proxy"] = p;
                }
            }
            if (Chan* c = here()) {
                for (auto& msg : c->msgs) {
                    messages.push_back(msg_json(msg));
                    string key = std::to_string(msg.ts);
                    if (!msg.reactions.empty() || !msg.comments.empty()) {
                        json rs = json::array();
                        for (auto& [emoji, who] : msg.reactions) rs.push_back(json::array({emoji, who.size(), who.count(s.my) > 0}));
                        meta[key] = {{"reactions", rs}, {"comments", msg.comments.size()}};
                    }
                    if (msg.edited) edited.push_back(msg.ts);
                    if (msg.poll) {
                        const Poll& p = *msg.poll;
                        std::vector<int> counts(p.options.size(), 0);
                        for (auto& [who, opt] : p.votes) if (opt >= 0 && size_t(opt) < counts.size()) counts[opt]++;
                        auto mine = p.votes.find(s.my);
                        polls[key] = {{"question", p.question}, {"options", p.options}, {"counts", counts},
                                      {"my_vote", mine == p.votes.end() ? json() : json(mine->second)},
                                      {"author", p.author}, {"closed", p.closed}};
                    }
                    if (msg.ts == s.thread_root) {
                        json lines = json::array();
                        for (auto& l : msg.comments) lines.push_back(line_json(l));
                        o["thread"] = json::array({msg.ts, lines});
                    }
                }
                for (auto& p : c->pinned) pinned.push_back({{"msg_ts", p.msg_ts}, {"nick", p.nick}, {"snippet", p.snippet}});
            }
            std::vector<std::pair<i64, json>> order;
            for (auto& [peer, d] : srv().dms[s.acc]) {
                json lines = json::array();
                for (auto& l : d.lines) {
                    json j = {{"from", l.from}, {"body", l.body}, {"ts", l.ts}};
                    if (l.has_image) j["image"] = true;
                    lines.push_back(j);
                }
                dms[std::to_string(peer)] = lines;
                if (d.lines.empty()) continue;
                const DmLine& l = d.lines.back();
                string last_body = l.body.empty() && l.has_image ? "Фото" : l.body;
                order.push_back({l.ts, {{"acc", peer}, {"nick", peer_nick(peer)}, {"online", acc_online(peer)},
                                        {"last_seen", 0}, {"last_body", last_body}, {"last_ts", l.ts}, {"unread", d.unread}}});
            }
            std::sort(order.begin(), order.end(), [](auto& a, auto& b) { return a.first > b.first; });
            for (auto& p : order) peers.push_back(p.second);
            for (auto& [peer, lines] : s.pms) {
                json l = json::array();
                for (auto& x : lines) l.push_back({{"from_me", x.from_me}, {"body", x.body}, {"ts", x.ts}});
                pms[std::to_string(peer)] = l;
                if (User* u = user(peer)) pm_names[std::to_string(peer)] = u->nick;
            }
            for (i64 id : s.pm_unread) pm_unread.push_back(id);
        }
        o["channels"] = chans;
        o["rooms"] = rooms;
        o["channel_themes"] = themes;
        o["channel_activity"] = activity;
        o["channel_roles"] = roles;
        o["channel_members"] = members;
        o["users"] = users;
        o["roster_acc"] = roster;
        o["on_air"] = on_air_ids;
        o["messages"] = messages;
        o["msg_meta"] = meta;
        o["polls"] = polls;
        o["pinned"] = pinned;
        o["edited_msgs"] = edited;
        o["dms"] = dms;
        o["dm_peers"] = peers;
        o["pms"] = pms;
        o["pm_names"] = pm_names;
        o["pm_unread"] = pm_unread;
        o["channel_pin"] = on ? s.channel_pin : json();
        o["squad_vote"] = on ? s.vote : json();
        o["squad_reveal"] = on ? s.reveal : json();
        return o;
    }

    // Bumps rev when what snapshot_json shows has changed; true means the listener is due.
    bool commit() {
        want_commit = false;
        string j = dump(snapshot());
        if (j == last) return false;
        last.swap(j);
        rev++;
        return true;
    }

    // ── session ──
    Chan& make_chan(Server& sv, const string& name, i64 parent) {
        Chan& c = sv.chans[sv.next_id];
        c.id = sv.next_id++;
        c.name = name;
        c.parent = parent;
        return c;
    }
    Chan* find_chan(Server& sv, const string& name, i64 parent = 0) {
        for (auto& [id, c] : sv.chans) if (c.parent == parent && c.name == name) return &c;
        for (auto& [id, c] : sv.chans) if (c.parent == parent && lower(c.name) == lower(name)) return &c;
        return nullptr;
    }
    void note_member(i64 chan_id, const User& u) {
        Chan* c = chan(parent_or_self(chan_id));
        if (c && u.acc) c->members[u.acc] = {u.nick, now_ms()};
    }

    Reply connect(const json& p) {
        string raw = S(p, "addr"), nick = trim(S(p, "nickname"));
        auto addr = parse_addr(raw);
        bool same = connected() && addr && *addr == s.addr;
        i64 keep_cur = same ? s.cur : 0, keep_acc = same ? s.acc : 0;
        string keep_email = same ? s.email : "";
        end_session();
        if (!addr) { s.conn = {{"Error", "Не удалось разобрать адрес сервера «" + trim(raw) + "»"}}; return std::nullopt; }
        if (nick.empty()) { s.conn = {{"Error", "Укажи ник"}}; return std::nullopt; }
        // Like a real handshake, the session comes up a moment later (tick), so the app sees
        // Connecting first.
        s.conn = "Connecting";
        s.pending = p;
        s.pending["keep"] = {keep_cur, keep_acc, keep_email};
        s.pending_at = now_ms() + 250;
        return std::nullopt;
    }

    void finish_connect() {
        json p = s.pending;
        string nick = trim(S(p, "nickname"));
        auto addr = parse_addr(S(p, "addr"));
        i64 keep_cur = p["keep"][0], keep_acc = p["keep"][1];
        string keep_email = p["keep"][2];
        s.pending = nullptr;
        json world = load_world(nullptr);
        const json& admin_pass = at(p, "admin_pass");
        bool admin = false;
        if (admin_pass.is_string() && !admin_pass.get<string>().empty()) {
            if (!at(world, "admin_pass").is_string() || world["admin_pass"] != admin_pass) {
                s.conn = {{"Error", "Неверный пароль администратора"}};
                return;
            }
            admin = true;
        }
        Server& sv = servers[*addr];
        if (sv.chans.empty()) make_chan(sv, LOBBY, 0);
        i64 lobby = sv.chans.begin()->first;
        for (auto& c : at(world, "channels")) {
            string name = trim(S(c, "name"));
            if (name.empty() || find_chan(sv, name)) continue;
            Chan& ch = make_chan(sv, name, 0);
            ch.password = S(c, "password");
            ch.theme = I(c, "theme");
            if (at(c, "proxy").is_object()) { ch.proxy = c["proxy"]; ch.proxy_ver = 1; }
        }
        s.conn = "Connected";
        s.addr = *addr;
        s.srv = &sv;
        s.admin = s.pass_admin = admin;
        std::set<i64> taken;
        for (auto& w : at(world, "users")) {
            i64 id = I(w, "id");
            if (id <= 0 || taken.count(id) || sv.banned.count(id) || !at(w, "nick").is_string()) continue;
            User u;
            u.id = id;
            u.acc = std::max<i64>(0, I(w, "account"));
            u.nick = S(w, "nick");
            u.video = S(w, "video");
            string cname = trim(S(w, "channel"));
            Chan* c = cname.empty() ? &sv.chans[lobby] : find_chan(sv, cname);
            if (!c) c = &make_chan(sv, cname, 0);
            u.channel = c->id;
            taken.insert(id);
            s.users.push_back(u);
            note_member(u.channel, u);
        }
        i64 my = 1;
        while (taken.count(my)) my++;
        User u;
        u.id = s.my = my;
        u.me = true;
        u.nick = nick;
        u.channel = keep_cur && chan(keep_cur) ? keep_cur : lobby;
        s.users.insert(s.users.begin(), u);
        s.cur = u.channel;
        if (keep_acc) { s.acc = keep_acc; s.email = keep_email; me()->acc = keep_acc; }
        i64 t0 = now_ms();
        for (auto& e : at(world, "events"))
            if (e.is_object()) s.events.push_back({t0 + std::max<i64>(0, I(e, "after_ms")), e, false});
    }

    void end_session() {
        s = Session{};
        ptt = false;
        vox_open = false;
        frames.clear();
    }

    void move_me(i64 id) {
        User* m = me();
        if (!m || m->channel == id) return;
        i64 old_gate = parent_or_self(m->channel);
        m->channel = s.cur = id;
        s.thread_root = 0;
        note_member(id, *m);
        if (parent_or_self(id) != old_gate) {  // the squad belongs to the channel left behind
            s.vote = s.reveal = nullptr;
            for (auto& u : s.users) u.commander = false;
            m->has_role = false;
            m->role.clear();
            m->freq = 0;
        }
    }

    Reply deny(const string& text) { join_denied = text; return text; }

    Reply join(i64 id, const json& pw, bool by_pin = false) {
        Chan* c = chan(id);
        if (!c) return deny("Канал не найден");
        if (c->id == s.cur) return std::nullopt;
        Chan* gate = c->parent ? chan(c->parent) : c;
        bool inside = parent_or_self(s.cur) == gate->id;
        bool ok = by_pin || gate->password.empty() || inside || can_manage(*gate) ||
                  (pw.is_string() && pw.get<string>() == gate->password);
        if (!ok)
            return deny(pw.is_string() && !pw.get<string>().empty() ? "Неверный пароль канала «" + gate->name + "»"
                                                                    : "Канал «" + gate->name + "» закрыт паролем");
        move_me(id);
        return std::nullopt;
    }

    // Removes a channel or room (and a channel's rooms); whoever sat there goes up a level.
    void remove_chan(i64 id) {
        Chan* c = chan(id);
        if (!c) return;
        i64 to = c->parent ? c->parent : srv().chans.begin()->first;
        string name = c->name;
        std::vector<i64> gone{id};
        for (auto& [rid, r] : srv().chans) if (r.parent == id) gone.push_back(rid);
        for (i64 g : gone) {
            for (auto& u : s.users) {
                if (u.channel != g) continue;
                if (u.me) { move_me(to); channel_gone = name; }
                else u.channel = to;
            }
            srv().chans.erase(g);
            if (s.channel_pin.is_array() && num(s.channel_pin[0]) == g) s.channel_pin = nullptr;
        }
    }

    Msg* find_msg(i64 ts) {
        Chan* c = here();
        if (!c) return nullptr;
        for (auto& m : c->msgs) if (m.ts == ts) return &m;
        return nullptr;
    }

    Msg& post(Chan& c, const User& u, const string& body) {
        Msg m;
        m.ts = srv().ts();
        m.user = u.id;
        m.acc = u.acc;
        m.nick = u.nick;
        m.body = body;
        c.msgs.push_back(m);
        return c.msgs.back();
    }

    void settle_vote(std::optional<i64> pick) {
        std::vector<i64> cand;
        for (auto& v : s.vote["candidates"]) cand.push_back(num(v));
        if (cand.empty()) { s.vote = nullptr; return; }
        i64 seed = i64(rng()() >> 33);
        i64 commander = pick && std::count(cand.begin(), cand.end(), *pick) ? *pick : cand[size_t(seed) % cand.size()];
        for (auto& u : s.users) u.commander = u.id == commander;
        s.reveal = {{"commander", commander}, {"seed", seed}, {"roles_deadline_ms", now_ms() + 60000}};
        s.vote = nullptr;
    }

    // World users' timed events, temp rooms running out, a commander vote nobody settled.
    bool tick(i64 now) {
        if (!s.pending.is_null() && now >= s.pending_at) { finish_connect(); return true; }
        if (!connected()) return false;
        bool changed = false;
        if (s.lost_until && now >= s.lost_until) { s.lost_until = 0; s.conn = "Connected"; changed = true; }
        for (auto& e : s.events) {
            if (e.done || e.at > now) continue;
            e.done = true;
            if (I(e.ev, "lost") > 0) {
                s.lost_until = now + I(e.ev, "lost");
                s.conn = {{"Reconnecting", "Нет связи с сервером, переподключение…"}};
                changed = true;
                continue;
            }
            User* u = user(I(e.ev, "from"));
            if (!u || u->me) continue;
            if (at(e.ev, "text").is_string()) {
                if (Chan* c = chan(u->channel)) { post(*c, *u, S(e.ev, "text")); changed = true; }
            }
            if (at(e.ev, "dm").is_string() && u->acc) {
                Dialog& d = srv().dms[s.acc][u->acc];
                d.lines.push_back({u->acc, srv().ts(), S(e.ev, "dm"), "", false});
                if (active_dm != u->acc) d.unread++;
                changed = true;
            }
        }
        std::vector<i64> expired;
        for (auto& [id, c] : srv().chans) if (c.temp && c.expires_at && c.expires_at <= now) expired.push_back(id);
        for (i64 id : expired) { remove_chan(id); changed = true; }
        if (!s.vote.is_null() && now >= s.vote_deadline) { settle_vote(std::nullopt); changed = true; }
        for (auto& u : s.users)  // world users' streams (the timer ticks every 200 ms)
            if (!u.me && !u.video.empty() && u.channel == s.cur && video_active) {
                frames.push_back({uint64_t(u.id), 1, true, ++u.vseq, 0, u.video});
                while (frames.size() > 60) { frames.pop_front(); vdropped++; }
            }
        return changed;
    }

    // ── accounts ──
    void login_as(json& accounts, json& a) {
        a["token"] = random_hex(32);
        save_accounts(accounts);
        s.acc = I(a, "acc");
        s.email = S(a, "email");
        s.admin = s.pass_admin;
        json world = load_world(nullptr);
        for (auto& e : at(world, "admins"))
            if (e.is_string() && lower(trim(e.get<string>())) == s.email) s.admin = true;
        if (User* m = me()) { m->acc = s.acc; note_member(m->channel, *m); }
        auth_error = nullptr;
        s.site_login = nullptr;
        set("auth_token", a["token"]);
    }

    Reply auth(const string& cmd, const json& p) {
        if (!connected()) return offline();
        json accounts = load_accounts();
        json& list = accounts["accounts"];
        auto fail = [&](const string& t) -> Reply { auth_error = t; return t; };
        if (cmd == "AuthToken") {
            string token = p.is_string() ? p.get<string>() : "";
            for (auto& a : list)
                if (!token.empty() && S(a, "token") == token) { login_as(accounts, a); return std::nullopt; }
            set("auth_token", nullptr);
            return fail("Вход истёк — войди заново");
        }
        string email = lower(trim(S(p, "email"))), pass = S(p, "password");
        json* found = nullptr;
        for (auto& a : list) if (S(a, "email") == email) found = &a;
        if (cmd == "AuthLogin") {
            if (!found) return fail("Нет аккаунта с почтой «" + email + "»");
            if (fnv64_hex(S(*found, "salt") + ":" + pass) != S(*found, "hash")) return fail("Неверный пароль");
            login_as(accounts, *found);
            return std::nullopt;
        }
        size_t at_sign = email.find('@');
        if (at_sign == string::npos || at_sign == 0 || email.find('@', at_sign + 1) != string::npos ||
            email.find('.', at_sign) == string::npos || email.back() == '.' || email.find(' ') != string::npos)
            return fail("Это не похоже на адрес почты");
        if (pass.size() < 8) return fail("Пароль короткий: нужно минимум 8 символов");
        if (found) return fail("Аккаунт с этой почтой уже есть — войди");
        i64 acc = 1000;
        for (auto& a : list) acc = std::max(acc, I(a, "acc"));
        for (auto& u : s.users) acc = std::max(acc, u.acc);
        string salt = random_hex(16);
        list.push_back({{"acc", acc + 1}, {"email", email}, {"salt", salt}, {"hash", fnv64_hex(salt + ":" + pass)},
                        {"nick", me()->nick}, {"bio", nullptr}, {"accent", nullptr}});
        login_as(accounts, list.back());
        return std::nullopt;
    }

    // ── commands ──
    Reply command(const string& n, const json& p);
    Reply channel_cmd(const string& n, const json& p, bool& known);
    Reply chat_cmd(const string& n, const json& p, bool& known);
    Reply misc_cmd(const string& n, const json& p, bool& known);

    void notify();
    void timer_loop();
};

Reply Core::command(const string& n, const json& p) {
    if (n == "Connect") return connect(p);
    if (n == "Disconnect") { end_session(); return std::nullopt; }
    if (n == "FetchPublicServers") {
        string err;
        json w = load_world(&err);
        public_servers = json::array();
        for (auto& x : at(w, "public_servers")) if (x.is_object()) public_servers.push_back(x);
        ps_error = err.empty() ? json() : json(err);
        return std::nullopt;
    }
    if (n == "Discover") {
        json w = load_world(nullptr);
        discovered = json::array();
        for (auto& x : at(w, "discovered")) if (x.is_object()) discovered.push_back(x);
        return std::nullopt;
    }
    // the client's own switches, kept whether connected or not
    if (n == "ToggleMuted") { muted = !muted; return std::nullopt; }
    if (n == "ToggleDeafened") { deafened = !deafened; return std::nullopt; }
    if (n == "SetVoiceActive") { voice_active = p.is_boolean() && p.get<bool>(); return std::nullopt; }
    if (n == "SetVideoActive") { video_active = p.is_boolean() && p.get<bool>(); if (!video_active) frames.clear(); return std::nullopt; }
    if (n == "SetTyping" || n == "RequestAvatar" || n == "RequestChannelEmblem") return std::nullopt;  // nothing to fetch
    if (s.lost_until) return offline();
    if (n == "AuthRegister" || n == "AuthLogin" || n == "AuthToken") return auth(n, p);
    bool known = true;
    Reply r = channel_cmd(n, p, known);
    if (known) return r;
    known = true;
    r = chat_cmd(n, p, known);
    if (known) return r;
    known = true;
    r = misc_cmd(n, p, known);
    if (known) return r;
    return "Неизвестная команда «" + n + "»";
}

Reply Core::channel_cmd(const string& n, const json& p, bool& known) {
    static const std::set<string> names = {
        "JoinChannel", "JoinChannelByName", "CreateChannel", "SetChannelTheme", "CreateRoom", "DeleteRoom",
        "SetRoomVoice", "SetRoomLife", "JoinByPin", "RequestChannelPin", "LeaveChannel", "RequestChannelMembers",
        "RenameChannel", "DeleteChannel", "RemoveChannelEmblem", "SetChannelRoles", "RequestChannelRoles",
        "PickRole", "AssignRole", "SetActiveFreq", "HoldStart", "VoteCommander", "KickUser", "BanUser",
        "SetServerMute", "RequestChannelProxy", "SetChannelProxy", "SetProxyConsent"};
    if (!names.count(n)) { known = false; return std::nullopt; }
    if (!connected()) return offline();
    User& m = *me();
    auto refuse = [](const string& t) -> Reply { return t; };

    if (n == "JoinChannel") return join(I(p, "channel_id"), at(p, "password"));
    if (n == "JoinChannelByName") {
        Chan* c = find_chan(srv(), trim(S(p, "name")));
        if (!c) return deny("Канал «" + trim(S(p, "name")) + "» не найден");
        return join(c->id, at(p, "password"));
    }
    if (n == "CreateChannel" || n == "CreateRoom") {
        bool room = n == "CreateRoom";
        string name = trim(S(p, "name"));
        i64 parent = room ? I(p, "parent") : 0;
        if (name.empty()) return refuse("Пустое название");
        if (room && (!chan(parent) || chan(parent)->parent)) return refuse("Нет такого канала");
        if (find_chan(srv(), name, parent)) return refuse("«" + name + "» уже есть");
        Chan& c = make_chan(srv(), name, parent);
        c.owner = m.id;
        c.owner_acc = m.acc;
        if (room) {
            c.voice = B(p, "voice", true);
            c.temp = B(p, "temp");
            c.expires_at = c.temp ? now_ms() + std::max<i64>(1, I(p, "ttl_min", 60)) * 60000 : 0;
        } else {
            c.password = S(p, "password");
            c.theme = I(p, "theme");
        }
        move_me(c.id);
        return std::nullopt;
    }
    if (n == "JoinByPin") {
        string pin;
        for (char ch : S(p, "pin")) if (isdigit((unsigned char)ch)) pin += ch;
        for (auto& [id, c] : srv().chans)
            if (!pin.empty() && c.pin == pin && c.pin_expires > now_ms()) {
                pin_joined = c.name;
                return join(id, nullptr, true);
            }
        return deny("Пин не подходит или устарел");
    }
    if (n == "LeaveChannel") {
        i64 id = num(p);
        Chan* c = chan(id);
        if (!c || (s.cur != id && parent_or_self(s.cur) != id)) return std::nullopt;
        move_me(c->parent && s.cur == id ? c->parent : srv().chans.begin()->first);
        return std::nullopt;
    }
    if (n == "RequestChannelMembers") { if (chan(num(p))) s.members_req.insert(parent_or_self(num(p))); return std::nullopt; }
    if (n == "RequestChannelRoles" || n == "RequestChannelProxy") return std::nullopt;  // always in the snapshot
    if (n == "SetActiveFreq") { s.active_freq = num(p); return std::nullopt; }

    if (n == "RequestChannelPin") {
        Chan* c = chan(parent_or_self(I(p, "channel_id")));
        if (!c) return refuse("Канал не найден");
        bool rotate = B(p, "rotate") && can_manage(*c);
        if (c->pin.empty() || c->pin_expires <= now_ms() || rotate) {
            std::set<string> used;
            for (auto& [id, o] : srv().chans) used.insert(o.pin);
            do c->pin = random_digits(8); while (used.count(c->pin));
            c->pin_expires = now_ms() + 24 * 3600 * 1000LL;
        }
        s.channel_pin = json::array({c->id, c->pin, c->pin_expires});
        return std::nullopt;
    }
    if (n == "HoldStart") {
        if (!(p.is_boolean() && p.get<bool>()) || !s.vote.is_null()) return std::nullopt;
        json cand = json::array();
        for (auto& u : s.users) if (u.channel == s.cur) cand.push_back(u.id);
        s.vote = {{"candidates", cand}, {"deadline_ms", now_ms() + 20000}};
        s.vote_deadline = now_ms() + 20000;
        s.reveal = nullptr;
        for (auto& u : s.users) u.commander = false;
        return std::nullopt;
    }
    if (n == "VoteCommander") {
        if (s.vote.is_null()) return refuse("Голосования нет");
        settle_vote(p.is_number() ? std::optional<i64>(num(p)) : std::nullopt);  // the only voter has voted
        return std::nullopt;
    }
    if (n == "PickRole") {
        Chan* gate = chan(parent_or_self(s.cur));
        if (gate) for (auto& r : gate->roles)
            if (r.name == S(p, "role")) { m.role = r.name; m.has_role = true; m.freq = I(p, "freq", r.freq); return std::nullopt; }
        return refuse("В канале нет роли «" + S(p, "role") + "»");
    }
    if (n == "AssignRole") {
        User* u = user(I(p, "user"));
        if (!u) return refuse("Нет такого пользователя");
        if (!(m.commander || can_manage(*chan(parent_or_self(s.cur))))) return refuse("Роли раздаёт ведущий");
        u->role = S(p, "role");
        u->has_role = !u->role.empty();
        u->freq = I(p, "freq");
        return std::nullopt;
    }
    if (n == "KickUser" || n == "BanUser" || n == "SetServerMute") {
        if (!s.admin) return refuse("Нужны права администратора");
        i64 id = n == "SetServerMute" ? I(p, "user") : num(p);
        User* u = user(id);
        if (!u) return refuse("Нет такого пользователя");
        if (n == "SetServerMute") { u->server_muted = B(p, "muted"); return std::nullopt; }
        if (u->me) return refuse("Себя не выгнать");
        if (n == "BanUser") srv().banned.insert(id);
        s.users.erase(s.users.begin() + (u - s.users.data()));
        return std::nullopt;
    }
    if (n == "SetProxyConsent") {
        i64 id = parent_or_self(I(p, "channel_id"));
        if (B(p, "on")) srv().consent.insert(id); else srv().consent.erase(id);
        return std::nullopt;
    }

    // the rest change a channel or room and need its owner or an admin
    i64 id = n == "DeleteRoom" || n == "DeleteChannel" || n == "RemoveChannelEmblem" ? num(p)
           : n == "SetRoomVoice" || n == "SetRoomLife" ? I(p, "room") : I(p, "channel_id");
    if (n == "SetChannelProxy" || n == "SetChannelRoles") id = parent_or_self(id);
    Chan* c = chan(id);
    if (!c) return refuse("Канал не найден");
    bool is_room = c->parent != 0;
    if (!can_manage(*c)) return refuse("Это может только владелец канала или администратор");
    if (n == "DeleteRoom" || n == "DeleteChannel") {
        if (c->id == srv().chans.begin()->first) return refuse("Лобби не удалить");
        if (is_room != (n == "DeleteRoom")) return refuse(is_room ? "Это комната" : "Это не комната");
        remove_chan(c->id);
        return std::nullopt;
    }
    if (n == "RenameChannel") {
        string name = trim(S(p, "new_name"));
        if (name.empty()) return refuse("Пустое название");
        Chan* other = find_chan(srv(), name, c->parent);
        if (other && other != c) return refuse("«" + name + "» уже есть");
        renamed = std::vector<string>{c->name, name};
        c->name = name;
        return std::nullopt;
    }
    if (n == "SetChannelTheme") { c->theme = I(p, "theme"); return std::nullopt; }
    if (n == "RemoveChannelEmblem") { c->emblem.clear(); c->emblem_ver++; return std::nullopt; }
    if (n == "SetRoomVoice") { if (is_room) c->voice = B(p, "voice", true); return std::nullopt; }
    if (n == "SetRoomLife") {
        if (!is_room) return refuse("Это не комната");
        c->temp = B(p, "temp");
        c->expires_at = c->temp ? now_ms() + std::max<i64>(1, I(p, "ttl_min", 60)) * 60000 : 0;
        return std::nullopt;
    }
    if (n == "SetChannelRoles") {
        c->roles.clear();
        for (auto& r : at(p, "roles"))
            if (!trim(S(r, "name")).empty()) c->roles.push_back({trim(S(r, "name")), S(r, "duty"), I(r, "freq")});
        return std::nullopt;
    }
    // SetChannelProxy
    if (!B(p, "enabled")) { c->proxy = nullptr; c->proxy_ver++; srv().consent.erase(c->id); return std::nullopt; }
    if (auto e = proxy_host_error(S(p, "host"))) return e;
    i64 port = I(p, "port");
    if (port < 1 || port > 65535) return refuse("Порт прокси — число от 1 до 65535");
    json apps = json::array();
    for (auto& a : at(p, "apps")) if (a.is_string()) apps.push_back(a);
    string pass = at(p, "pass").is_string() ? S(p, "pass") : S(c->proxy, "pass");  // null keeps the old one
    c->proxy = {{"kind", I(p, "kind")}, {"host", trim(S(p, "host"))}, {"port", port}, {"user", S(p, "user")},
                {"pass", pass}, {"share", I(p, "share")}, {"apps", apps}};
    c->proxy_ver++;
    srv().consent.erase(c->id);  // a changed proxy needs a fresh agreement
    return std::nullopt;
}

Reply Core::chat_cmd(const string& n, const json& p, bool& known) {
    static const std::set<string> names = {
        "SendText", "SendTextReply", "React", "PinMsg", "EditMsg", "DeleteMsg", "SendComment", "OpenThread",
        "CloseThread", "CreatePoll", "VotePoll", "ClosePoll", "LoadOlderHistory", "SendPrivate", "RequestDmList",
        "RequestDmHistory", "DmRead", "SetStatus"};
    if (!names.count(n)) { known = false; return std::nullopt; }
    if (!connected()) return offline();
    User& m = *me();
    Chan* c = here();
    auto refuse = [](const string& t) -> Reply { return t; };

    if (n == "LoadOlderHistory" || n == "RequestDmList" || n == "RequestDmHistory") return std::nullopt;  // all is here
    if (n == "CloseThread") { s.thread_root = 0; return std::nullopt; }
    if (n == "SetStatus") { if (p.is_string() && !p.get<string>().empty()) m.status = p.get<string>(); return std::nullopt; }
    if (n == "DmRead") { srv().dms[s.acc][num(p)].unread = 0; return std::nullopt; }
    if (n == "SendPrivate") {
        User* u = user(I(p, "to"));
        string body = trim(S(p, "body"));
        if (!u) return refuse("Нет такого пользователя");
        if (body.empty()) return refuse("Пустое сообщение");
        s.pms[u->id].push_back({true, body, srv().ts()});
        return std::nullopt;
    }
    if (!c) return refuse("Ты не в канале");
    if (n == "SendText" || n == "SendTextReply") {
        string body = n == "SendText" ? (p.is_string() ? p.get<string>() : "") : S(p, "body");
        if (trim(body).empty()) return refuse("Пустое сообщение");
        Msg& msg = post(*c, m, body);
        if (n == "SendTextReply") {
            msg.reply = true;
            msg.reply_nick = S(p, "reply_nick");
            msg.reply_snippet = snippet(S(p, "reply_snippet"));
        }
        return std::nullopt;
    }
    if (n == "CreatePoll") {
        string q = trim(S(p, "question"));
        Poll poll;
        for (auto& o : at(p, "options")) if (o.is_string() && !trim(o.get<string>()).empty()) poll.options.push_back(trim(o.get<string>()));
        if (q.empty() || poll.options.size() < 2) return refuse("Нужен вопрос и хотя бы два варианта");
        poll.question = q;
        poll.author = m.nick;
        poll.author_user = m.id;
        post(*c, m, q).poll = poll;
        return std::nullopt;
    }
    i64 ts = I(p, n == "VotePoll" || n == "ClosePoll" ? "poll_ts" : "msg_ts");
    Msg* msg = find_msg(ts);
    if (!msg) return refuse("Сообщение не найдено");
    bool mine = msg->user == m.id && msg->acc == m.acc;
    if (n == "React") {
        string e = S(p, "emoji");
        if (e.empty()) return refuse("Пустая реакция");
        if (B(p, "on")) msg->reactions[e].insert(m.id);
        else if (msg->reactions.count(e) && msg->reactions[e].erase(m.id) && msg->reactions[e].empty()) msg->reactions.erase(e);
        return std::nullopt;
    }
    if (n == "PinMsg") {
        auto& pins = c->pinned;
        auto it = std::find_if(pins.begin(), pins.end(), [&](const Pinned& x) { return x.msg_ts == ts; });
        if (B(p, "on") && it == pins.end()) pins.push_back({ts, m.nick, snippet(msg->body)});
        if (!B(p, "on") && it != pins.end()) pins.erase(it);
        return std::nullopt;
    }
    if (n == "EditMsg") {
        string body = S(p, "body");
        if (!mine) return refuse("Править можно только свои сообщения");
        if (trim(body).empty()) return refuse("Пустое сообщение");
        msg->body = body;
        msg->edited = true;
        return std::nullopt;
    }
    if (n == "DeleteMsg") {
        if (!mine && !can_manage(*chan(parent_or_self(c->id)))) return refuse("Удалять можно только свои сообщения");
        c->pinned.erase(std::remove_if(c->pinned.begin(), c->pinned.end(), [&](const Pinned& x) { return x.msg_ts == ts; }),
                        c->pinned.end());
        if (s.thread_root == ts) s.thread_root = 0;
        c->msgs.erase(c->msgs.begin() + (msg - c->msgs.data()));
        return std::nullopt;
    }
    if (n == "OpenThread") { s.thread_root = ts; return std::nullopt; }
    if (n == "SendComment") {
        string body = S(p, "body");
        if (trim(body).empty()) return refuse("Пустой комментарий");
        msg->comments.push_back({srv().ts(), m.id, m.acc, m.nick, body});
        return std::nullopt;
    }
    if (!msg->poll) return refuse("Это не опрос");
    if (n == "VotePoll") {
        i64 opt = I(p, "option", -1);
        if (msg->poll->closed) return refuse("Опрос закрыт");
        if (opt < 0 || size_t(opt) >= msg->poll->options.size()) return refuse("Нет такого варианта");
        msg->poll->votes[m.id] = int(opt);
        return std::nullopt;
    }
    // ClosePoll
    if (msg->poll->author_user != m.id && !can_manage(*chan(parent_or_self(c->id)))) return refuse("Закрыть опрос может его автор");
    msg->poll->closed = true;
    return std::nullopt;
}

static string wav_of(const string& pcm) {
    string w;
    auto u32 = [&](uint32_t v) { for (int i = 0; i < 4; i++) w += char(v >> (8 * i)); };
    auto u16 = [&](uint16_t v) { w += char(v); w += char(v >> 8); };
    w += "RIFF"; u32(uint32_t(36 + pcm.size())); w += "WAVEfmt ";
    u32(16); u16(1); u16(1); u32(SAMPLE_RATE); u32(SAMPLE_RATE * 2); u16(2); u16(16);
    w += "data"; u32(uint32_t(pcm.size()));
    return w + pcm;
}

// Seconds of sound in a PCM WAV, or a negative number when it is not one.
static double wav_seconds(const string& w) {
    if (w.size() < 44 || w.compare(0, 4, "RIFF") != 0 || w.compare(8, 4, "WAVE") != 0) return -1;
    auto le = [&](size_t at, int n) { uint32_t v = 0; for (int i = n - 1; i >= 0; i--) v = v << 8 | (unsigned char)w[at + i]; return v; };
    uint32_t rate = le(24, 4), block = le(32, 2);
    size_t pos = 12;
    while (pos + 8 <= w.size()) {
        uint32_t len = le(pos + 4, 4);
        if (w.compare(pos, 4, "data") == 0) return rate && block ? double(std::min<size_t>(len, w.size() - pos - 8)) / (rate * block) : -1;
        pos += 8 + len + (len & 1);
    }
    return -1;
}

Reply Core::misc_cmd(const string& n, const json& p, bool& known) {
    if (n == "RequestVideoQuality") {
        // A request is addressed to the streamer; here that can only be this user.
        if (connected() && I(p, "target") == s.my) {
            wanted_codecs = uint8_t(I(p, "codecs"));
            wanted_params = {uint32_t(I(p, "level")), uint32_t(I(p, "max_dim")), uint32_t(I(p, "loss"))};
        }
        return std::nullopt;
    }
    if (n == "BeginYandexAuth") {
        yandex_url = "https://oauth.yandex.ru/authorize?response_type=token&state=" + random_hex(16);
        return std::nullopt;
    }
    if (n == "AuthLogout") {
        if (connected() && s.acc) {
            json accounts = load_accounts();
            for (auto& a : accounts["accounts"]) if (I(a, "acc") == s.acc) a["token"] = nullptr;
            save_accounts(accounts);
        }
        s.acc = 0;
        s.email.clear();
        s.admin = s.pass_admin;
        if (User* m = me()) m->acc = 0;
        auth_error = nullptr;
        set("auth_token", nullptr);
        return std::nullopt;
    }
    static const std::set<string> names = {"BeginSiteLogin", "SaveProfile", "TranscribeVoice", "DownloadFile",
                                           "DeleteFile", "UploadMap", "UnpinMap", "RenameMap", "FetchMap",
                                           "RequestWarehouseMaps"};
    if (!names.count(n)) { known = false; return std::nullopt; }
    if (!connected()) return offline();
    User& m = *me();
    auto refuse = [](const string& t) -> Reply { return t; };
    if (n == "FetchMap" || n == "RequestWarehouseMaps") return std::nullopt;  // the bytes are already here
    if (n == "BeginSiteLogin") {
        string code = random_digits(6), host = s.addr.substr(0, s.addr.rfind(':'));
        s.site_login = json::array({"https://" + host + "/tv?code=" + code, code});
        return std::nullopt;
    }
    if (n == "SaveProfile") {
        if (!s.acc) return refuse("Профиль есть только у аккаунта");
        json accounts = load_accounts();
        for (auto& a : accounts["accounts"])
            if (I(a, "acc") == s.acc) { a["bio"] = S(p, "bio"); a["accent"] = I(p, "accent_idx"); }
        save_accounts(accounts);
        return std::nullopt;
    }
    if (n == "UploadMap") {
        string data, path = S(p, "path");
        Chan* board = chan(parent_or_self(s.cur));
        if (!board) return refuse("Ты не в канале");
        if (!read_file(path, data)) return refuse("Не удалось прочитать «" + path + "»");
        i64 id = srv().next_file++;
        srv().files[id] = {base_name(path), file_kind(path), data, m.id, m.acc};
        board->maps.push_back(id);
        return std::nullopt;
    }
    i64 file_id = n == "UnpinMap" || n == "RenameMap" || n == "DownloadFile" ? I(p, "file_id") : num(p);
    auto f = srv().files.find(file_id);
    string key = std::to_string(file_id);
    if (n == "DownloadFile") {
        if (f == srv().files.end()) {
            file_progress[key] = {{"got", 0}, {"total", 0}, {"done", false}, {"failed", "Файл удалён"}};
            return std::nullopt;
        }
        i64 size = i64(f->second.data.size());
        bool ok = write_file(S(p, "dest"), f->second.data);
        file_progress[key] = {{"got", ok ? size : 0}, {"total", size}, {"done", ok},
                              {"failed", ok ? json() : json("Не удалось записать: " + string(strerror(errno)))}};
        return std::nullopt;
    }
    if (f == srv().files.end()) return refuse("Файл не найден");
    if (n == "TranscribeVoice") {
        double sec = wav_seconds(f->second.data);
        char b[128];
        if (sec < 0) snprintf(b, sizeof b, "(это не голосовое — распознавать нечего)");
        else snprintf(b, sizeof b, "(голосовое %.1f с — распознавание речи здесь недоступно)", sec);
        string t = b;
        if (sec >= 0 && t.find('.') != string::npos) t[t.find('.')] = ',';
        voice_texts[key] = t;
        return std::nullopt;
    }
    if (n == "DeleteFile") {
        bool allowed = f->second.from == m.id || s.admin;
        for (auto& [id, c] : srv().chans)
            for (auto& msg : c.msgs) if (msg.file == file_id && can_manage(c)) allowed = true;
        if (!allowed) return refuse("Удалять можно только свои файлы");
        for (auto& [id, c] : srv().chans) {
            c.msgs.erase(std::remove_if(c.msgs.begin(), c.msgs.end(), [&](const Msg& x) { return x.file == file_id; }), c.msgs.end());
            c.maps.erase(std::remove(c.maps.begin(), c.maps.end(), file_id), c.maps.end());
        }
        srv().files.erase(f);
        return std::nullopt;
    }
    Chan* board = chan(parent_or_self(I(p, "channel_id")));
    if (!board || std::find(board->maps.begin(), board->maps.end(), file_id) == board->maps.end())
        return refuse("Такой карты на доске нет");
    if (n == "UnpinMap") { board->maps.erase(std::remove(board->maps.begin(), board->maps.end(), file_id), board->maps.end()); return std::nullopt; }
    string name = trim(S(p, "new_name"));  // RenameMap
    if (name.empty()) return refuse("Пустое название");
    f->second.name = name;
    return std::nullopt;
}

// ───────────────────────────── ABI plumbing ─────────────────────────────

extern "C" {
struct RustBuffer { int64_t capacity; int64_t len; uint8_t* data; };
struct ForeignBytes { int32_t len; uint8_t* data; };
struct RustCallStatus { int8_t code; RustBuffer error_buf; };
struct ListenerVTable {
    void (*on_state_changed)(uint64_t handle, void* out_return, RustCallStatus* status);
    void (*free)(uint64_t handle);
};
}

// Every registration is kept, and a core calls the table that was current when it was made: in a
// test JVM each Robolectric sandbox registers its own table, and a core's listener handle is one
// of that table's handles. (std::deque keeps its elements in place as it grows.)
static std::deque<ListenerVTable> g_vtables;
static std::mutex g_vtable_mu;
static std::mutex g_dir_mu;
static string g_dir;  // the last data dir given to core_new, for core_log

static RustBuffer rb(const string& s) {
    RustBuffer r;
    r.len = int64_t(s.size());
    r.capacity = std::max<int64_t>(1, r.len);
    r.data = static_cast<uint8_t*>(malloc(size_t(r.capacity)));
    if (!s.empty()) memcpy(r.data, s.data(), s.size());
    return r;
}
static string take(RustBuffer b) {
    string s(b.data ? reinterpret_cast<const char*>(b.data) : "", b.data ? size_t(b.len) : 0);
    free(b.data);
    return s;
}

// Big-endian writer and reader for what crosses inside buffers.
struct Out {
    string b;
    Out& u8(uint8_t v) { b += char(v); return *this; }
    Out& u32(uint32_t v) { for (int i = 3; i >= 0; i--) b += char(v >> (8 * i)); return *this; }
    Out& u64(uint64_t v) { for (int i = 7; i >= 0; i--) b += char(v >> (8 * i)); return *this; }
    Out& bytes(const string& s) { u32(uint32_t(s.size())); b += s; return *this; }
};
struct In {
    string b;
    size_t i = 0;
    bool has(size_t n) const { return i + n <= b.size(); }
    uint64_t be(int n) {
        if (!has(size_t(n))) throw std::runtime_error("buffer too short");
        uint64_t v = 0;
        for (int k = 0; k < n; k++) v = v << 8 | (unsigned char)b[i++];
        return v;
    }
    string bytes() {
        size_t n = size_t(be(4));
        if (!has(n)) throw std::runtime_error("buffer too short");
        string s = b.substr(i, n);
        i += n;
        return s;
    }
};

// A ByteArray argument: i32 length, then the bytes.
static string arg_bytes(RustBuffer buf) {
    In in{take(buf)};
    if (in.b.size() >= 4) {
        size_t n = size_t(In{in.b}.be(4));
        if (n + 4 == in.b.size()) return in.b.substr(4);
    }
    return in.b;  // tolerate a bare buffer
}
static std::optional<string> arg_opt_bytes(RustBuffer buf) {
    In in{take(buf)};
    if (in.b.empty() || in.be(1) == 0) return std::nullopt;
    return in.bytes();
}
static RustBuffer ret_opt_str(const std::optional<string>& s) {
    Out o;
    if (!s) return rb(o.u8(0).b);
    return rb(o.u8(1).bytes(*s).b);
}
static RustBuffer ret_opt_bytes(const std::optional<string>& s) { return ret_opt_str(s); }  // same layout

static void set_status(RustCallStatus* st, int8_t code, const string& msg) {
    if (!st) return;
    st->code = code;
    st->error_buf = rb(msg);
}

static void release(Core* c);

template <class F>
static auto run(void* ptr, RustCallStatus* st, bool mutate, F f) -> decltype(f(*static_cast<Core*>(nullptr))) {
    using R = decltype(f(*static_cast<Core*>(nullptr)));
    Core* c = static_cast<Core*>(ptr);
    R r{};
    bool fire = false;
    if (!c) { set_status(st, 2, "gsmobile: null Core"); return r; }
    try {
        std::lock_guard<std::mutex> lk(c->mu);
        r = f(*c);
        if (mutate || c->want_commit) fire = c->commit();
    } catch (const std::exception& e) {
        set_status(st, 2, string("gsmobile: ") + e.what());
    }
    if (fire) c->notify();
    release(c);  // every method consumes the clone Kotlin made for it
    return r;
}

template <class F>
static auto plain(RustCallStatus* st, F f) -> decltype(f()) {
    using R = decltype(f());
    try {
        return f();
    } catch (const std::exception& e) {
        set_status(st, 2, string("gsmobile: ") + e.what());
        return R{};
    }
}

void Core::notify() {
    auto* vt = static_cast<const ListenerVTable*>(vtable);
    if (!vt || !vt->on_state_changed) return;
    uint8_t out[16] = {0};
    RustCallStatus st{0, {0, 0, nullptr}};
    vt->on_state_changed(listener, out, &st);
    if (st.code != 0) free(st.error_buf.data);
}

void Core::timer_loop() {
    std::unique_lock<std::mutex> lk(mu);
    while (!stopping) {
        cv.wait_for(lk, std::chrono::milliseconds(200));
        if (stopping) break;
        if (!(tick(now_ms()) && commit())) continue;
        lk.unlock();
        notify();
        lk.lock();
    }
}

static void release(Core* c) {
    if (--c->refs > 0) return;
    {
        std::lock_guard<std::mutex> lk(c->mu);
        c->stopping = true;
    }
    c->cv.notify_all();
    if (c->timer.joinable()) c->timer.join();
    auto* vt = static_cast<const ListenerVTable*>(c->vtable);
    if (vt && vt->free) vt->free(c->listener);
    delete c;
}

#define EXPORT extern "C" __attribute__((visibility("default")))
#define METHOD(ret, name, ...) EXPORT ret uniffi_gsmobile_fn_method_core_##name(void* ptr, ##__VA_ARGS__)
#define FUNC(ret, name, ...) EXPORT ret uniffi_gsmobile_fn_func_##name(__VA_ARGS__)

// ── buffers ──

// Like UniFFI's RustBuffer::new_with_size: zero-filled and len == size (Kotlin writes through
// a view of `len` bytes and then shrinks len to what it wrote).
EXPORT RustBuffer ffi_gsmobile_rustbuffer_alloc(int64_t size, RustCallStatus* st) {
    RustBuffer r;
    r.len = std::max<int64_t>(0, size);
    r.capacity = std::max<int64_t>(1, r.len);
    r.data = static_cast<uint8_t*>(calloc(size_t(r.capacity), 1));
    if (!r.data) { set_status(st, 2, "gsmobile: out of memory"); r.len = r.capacity = 0; }
    return r;
}
EXPORT RustBuffer ffi_gsmobile_rustbuffer_from_bytes(ForeignBytes b, RustCallStatus* st) {
    (void)st;
    return rb(string(b.data ? reinterpret_cast<const char*>(b.data) : "", b.data ? size_t(std::max(0, b.len)) : 0));
}
EXPORT void ffi_gsmobile_rustbuffer_free(RustBuffer b, RustCallStatus* st) { (void)st; free(b.data); }
EXPORT RustBuffer ffi_gsmobile_rustbuffer_reserve(RustBuffer b, int64_t additional, RustCallStatus* st) {
    int64_t want = b.len + std::max<int64_t>(0, additional);
    if (want > b.capacity) {
        void* p = realloc(b.data, size_t(std::max<int64_t>(1, want)));
        if (!p) { set_status(st, 2, "gsmobile: out of memory"); return b; }
        b.data = static_cast<uint8_t*>(p);
        b.capacity = want;
    }
    return b;
}

EXPORT uint32_t ffi_gsmobile_uniffi_contract_version() { return 29; }

// ── objects and the listener ──

EXPORT void uniffi_gsmobile_fn_init_callback_vtable_corelistener(ListenerVTable* vt) {
    std::lock_guard<std::mutex> lk(g_vtable_mu);
    if (vt) g_vtables.push_back(*vt);
}
EXPORT void* uniffi_gsmobile_fn_clone_corelistener(void* ptr, RustCallStatus*) { return ptr; }
EXPORT void uniffi_gsmobile_fn_free_corelistener(void*, RustCallStatus*) {}
EXPORT void uniffi_gsmobile_fn_method_corelistener_on_state_changed(void*, RustCallStatus*) {}

EXPORT void* uniffi_gsmobile_fn_constructor_core_new(RustBuffer data_dir, void* listener, RustCallStatus* st) {
    return plain(st, [&]() -> void* {
        Core* c = new Core;
        c->listener = uint64_t(reinterpret_cast<uintptr_t>(listener));
        {
            std::lock_guard<std::mutex> lk(g_vtable_mu);
            c->vtable = g_vtables.empty() ? nullptr : &g_vtables.back();
        }
        c->dir = take(data_dir);
        while (c->dir.size() > 1 && c->dir.back() == '/') c->dir.pop_back();
        mkdir(c->dir.c_str(), 0700);
        {
            std::lock_guard<std::mutex> lk(g_dir_mu);
            g_dir = c->dir;
        }
        string text;
        if (read_file(c->dir + "/settings.json", text)) {
            try {
                json j = json::parse(text);
                if (j.is_object()) c->settings = j;
            } catch (...) {}
        }
        c->load_audio_settings();
        c->last = dump(c->snapshot());
        c->timer = std::thread([c] { c->timer_loop(); });
        return c;
    });
}
EXPORT void* uniffi_gsmobile_fn_clone_core(void* ptr, RustCallStatus* st) {
    if (!ptr) { set_status(st, 2, "gsmobile: null Core"); return nullptr; }
    static_cast<Core*>(ptr)->refs++;
    return ptr;
}
EXPORT void uniffi_gsmobile_fn_free_core(void* ptr, RustCallStatus*) {
    if (ptr) release(static_cast<Core*>(ptr));
}

// ── state and commands ──

METHOD(RustBuffer, snapshot_json, RustCallStatus* st) {
    return run(ptr, st, false, [](Core& c) { return rb(dump(c.snapshot())); });
}
METHOD(int64_t, rev, RustCallStatus* st) {
    return run(ptr, st, false, [](Core& c) { return int64_t(c.rev); });
}
METHOD(RustBuffer, command_json, RustBuffer json_text, RustCallStatus* st) {
    string text = take(json_text);
    return run(ptr, st, true, [&](Core& c) {
        json j;
        try { j = json::parse(text); } catch (const std::exception& e) { return ret_opt_str(string("Не разобрать команду: ") + e.what()); }
        if (j.is_string()) return ret_opt_str(c.command(j.get<string>(), json()));
        if (j.is_object() && j.size() == 1) return ret_opt_str(c.command(j.begin().key(), j.begin().value()));
        return ret_opt_str(string("Команда — это \"Имя\" или {\"Имя\": значение}"));
    });
}
METHOD(RustBuffer, settings_json, RustCallStatus* st) {
    return run(ptr, st, false, [](Core& c) { return rb(dump(c.settings)); });
}
METHOD(RustBuffer, save_settings_json, RustBuffer json_text, RustCallStatus* st) {
    string text = take(json_text);
    return run(ptr, st, true, [&](Core& c) {
        json j;
        try { j = json::parse(text); } catch (const std::exception& e) { return ret_opt_str(string("Настройки не разобраны: ") + e.what()); }
        if (!j.is_object()) return ret_opt_str(string("Настройки — это JSON-объект"));
        c.settings.update(j);  // keys it does not know are kept as they are
        c.save_settings();
        c.load_audio_settings();
        return ret_opt_str(std::nullopt);
    });
}
METHOD(RustBuffer, auth_token, RustCallStatus* st) {
    return run(ptr, st, false, [](Core& c) {
        string t = S(c.settings, "auth_token");
        return ret_opt_str(t.empty() ? std::nullopt : std::optional<string>(t));
    });
}

static RustBuffer take_once(std::optional<string>& v) {
    RustBuffer r = ret_opt_str(v);
    v.reset();
    return r;
}
METHOD(RustBuffer, take_join_denied, RustCallStatus* st) { return run(ptr, st, false, [](Core& c) { return take_once(c.join_denied); }); }
METHOD(RustBuffer, take_channel_gone, RustCallStatus* st) { return run(ptr, st, false, [](Core& c) { return take_once(c.channel_gone); }); }
METHOD(RustBuffer, take_pin_joined, RustCallStatus* st) { return run(ptr, st, false, [](Core& c) { return take_once(c.pin_joined); }); }
METHOD(RustBuffer, take_yandex_url, RustCallStatus* st) { return run(ptr, st, false, [](Core& c) { return take_once(c.yandex_url); }); }
METHOD(RustBuffer, take_channel_renamed, RustCallStatus* st) {
    return run(ptr, st, false, [](Core& c) {
        Out o;
        if (!c.renamed) return rb(o.u8(0).b);
        o.u8(1).u32(uint32_t(c.renamed->size()));
        for (auto& x : *c.renamed) o.bytes(x);
        c.renamed.reset();
        return rb(o.b);
    });
}
METHOD(RustBuffer, take_video_rx_diag, RustCallStatus* st) {
    return run(ptr, st, false, [](Core& c) {
        if (c.vdropped == c.vdropped_told) return ret_opt_str(std::nullopt);
        string t = "ВИДЕО-ПРИЁМ: очередь кадров переполнялась, отброшено " + std::to_string(c.vdropped - c.vdropped_told);
        c.vdropped_told = c.vdropped;
        return ret_opt_str(t);
    });
}
METHOD(int32_t, parent_or_self, uint32_t channel_id, RustCallStatus* st) {
    return run(ptr, st, false, [&](Core& c) { return int32_t(c.parent_or_self(channel_id)); });
}
METHOD(int32_t, app_version, RustCallStatus* st) { return run(ptr, st, false, [](Core&) { return int32_t(APP_VERSION); }); }

// ── pictures, files, maps ──

METHOD(void, set_avatar, RustBuffer jpeg, RustCallStatus* st) {
    string data = arg_bytes(jpeg);
    run(ptr, st, true, [&](Core& c) {
        if (data != c.avatar) { c.avatar = data; c.avatar_ver++; }
        return 0;
    });
}
METHOD(RustBuffer, avatar_bytes, uint64_t user_id, RustCallStatus* st) {
    return run(ptr, st, false, [&](Core& c) {
        bool mine = c.connected() && i64(user_id) == c.s.my && !c.avatar.empty();
        return ret_opt_bytes(mine ? std::optional<string>(c.avatar) : std::nullopt);
    });
}
METHOD(void, upload_emblem, uint32_t channel_id, RustBuffer jpeg, RustCallStatus* st) {
    string data = arg_bytes(jpeg);
    run(ptr, st, true, [&](Core& c) {
        Chan* ch = c.chan(channel_id);
        if (ch && !data.empty() && c.can_manage(*ch)) { ch->emblem = data; ch->emblem_ver++; }
        return 0;
    });
}
METHOD(RustBuffer, emblem_bytes, uint32_t channel_id, RustCallStatus* st) {
    return run(ptr, st, false, [&](Core& c) {
        Chan* ch = c.chan(channel_id);
        return ret_opt_bytes(ch && !ch->emblem.empty() ? std::optional<string>(ch->emblem) : std::nullopt);
    });
}
METHOD(void, send_file, RustBuffer path_buf, RustBuffer caption_buf, RustCallStatus* st) {
    string path = take(path_buf), caption = take(caption_buf);
    run(ptr, st, true, [&](Core& c) {
        string data;
        Chan* ch = c.here();
        if (!ch) return 0;
        if (!read_file(path, data)) {  // nothing to post; the log says why
            append_file(c.dir + "/core.log", clock_text(now_ms()) + " send_file: не прочитан " + path + "\n");
            return 0;
        }
        User& m = *c.me();
        i64 id = c.srv().next_file++;
        c.srv().files[id] = {base_name(path), file_kind(path), data, m.id, m.acc};
        c.post(*ch, m, caption).file = id;
        return 0;
    });
}
static StoredFile* stored(Core& c, uint64_t id) {
    if (!c.connected()) return nullptr;
    auto f = c.srv().files.find(i64(id));
    return f == c.srv().files.end() ? nullptr : &f->second;
}
METHOD(RustBuffer, file_thumb, uint64_t file_id, RustCallStatus* st) {
    return run(ptr, st, false, [&](Core& c) {  // a picture is its own thumbnail
        StoredFile* f = stored(c, file_id);
        return ret_opt_bytes(f && f->kind == "Image" ? std::optional<string>(f->data) : std::nullopt);
    });
}
METHOD(RustBuffer, map_bytes, uint64_t file_id, RustCallStatus* st) {
    return run(ptr, st, false, [&](Core& c) {
        StoredFile* f = stored(c, file_id);
        return ret_opt_bytes(f ? std::optional<string>(f->data) : std::nullopt);
    });
}
METHOD(RustBuffer, warehouse_maps_json, uint32_t channel_id, RustCallStatus* st) {
    return run(ptr, st, false, [&](Core& c) {
        json list = json::array();
        if (Chan* ch = c.chan(c.parent_or_self(channel_id)))
            for (i64 id : ch->maps)
                if (StoredFile* f = stored(c, uint64_t(id))) list.push_back({{"file_id", id}, {"name", f->name}, {"size", f->data.size()}});
        return rb(dump(list));
    });
}

// ── DMs ──

METHOD(RustBuffer, send_dm, uint64_t to, RustBuffer body_buf, RustBuffer image_buf, RustCallStatus* st) {
    string body = take(body_buf);
    auto image = arg_opt_bytes(image_buf);
    return run(ptr, st, true, [&](Core& c) {
        if (!c.connected() || c.s.lost_until) return ret_opt_str(string("Нет связи с сервером — сообщение не отправлено"));
        if (trim(body).empty() && !image) return ret_opt_str(string("Пустое сообщение"));
        bool known = c.acc_online(i64(to));
        json accounts = c.load_accounts();
        for (auto& a : accounts["accounts"]) known = known || I(a, "acc") == i64(to);
        if (!to || !known) return ret_opt_str(string("Нет такого собеседника"));
        Dialog& d = c.srv().dms[c.s.acc][i64(to)];
        d.lines.push_back({c.s.acc, c.srv().ts(), body, image.value_or(""), image.has_value()});
        return ret_opt_str(std::nullopt);
    });
}
METHOD(RustBuffer, dm_image, uint64_t peer, uint64_t ts, RustCallStatus* st) {
    return run(ptr, st, false, [&](Core& c) {
        if (c.connected())
            for (auto& l : c.srv().dms[c.s.acc][i64(peer)].lines)
                if (l.ts == i64(ts) && l.has_image) return ret_opt_bytes(l.image);
        return ret_opt_bytes(std::nullopt);
    });
}
METHOD(void, set_active_dm, RustBuffer peer_buf, RustCallStatus* st) {
    In in{take(peer_buf)};
    std::optional<i64> peer;
    if (!in.b.empty() && in.be(1) == 1) peer = i64(in.be(8));
    run(ptr, st, true, [&](Core& c) {
        c.active_dm = peer;
        if (peer && c.connected()) c.srv().dms[c.s.acc][*peer].unread = 0;
        return 0;
    });
}

// ── voice ──

METHOD(void, set_ptt, int8_t down, RustCallStatus* st) {
    run(ptr, st, true, [&](Core& c) { c.ptt = down != 0; return 0; });
}
METHOD(void, push_capture, RustBuffer pcm_buf, RustCallStatus* st) {
    string pcm = arg_bytes(pcm_buf);
    run(ptr, st, false, [&](Core& c) {
        size_t n = pcm.size() / 2;
        double sum = 0;
        for (size_t i = 0; i < n; i++) {
            int16_t v = int16_t(uint16_t((unsigned char)pcm[2 * i]) | uint16_t((unsigned char)pcm[2 * i + 1]) << 8);
            sum += double(v) * v;
        }
        c.level = n ? float(std::sqrt(sum / n) / 32768.0 * c.mic_gain) : 0.f;
        if (c.memo_on) c.memo.append(pcm, 0, n * 2);
        bool was = c.vox_open;
        i64 now = now_ms();
        if (c.vox_enabled && c.level >= c.vox_thr) { c.vox_open = true; c.vox_last_loud = now; }
        else if (!c.vox_enabled || now - c.vox_last_loud > c.vox_hang) c.vox_open = false;
        if (was != c.vox_open) c.want_commit = true;
        return 0;
    });
}
METHOD(float, mic_level, RustCallStatus* st) { return run(ptr, st, false, [](Core& c) { return c.level; }); }
METHOD(int8_t, wants_capture, RustCallStatus* st) { return run(ptr, st, false, [](Core& c) { return int8_t(c.wants_capture()); }); }
METHOD(RustBuffer, read_playback, uint32_t samples, RustCallStatus* st) {
    // Nobody else speaks on this server, so playback is silence (16-bit mono).
    return run(ptr, st, false, [&](Core&) { return rb(Out().bytes(string(size_t(std::min<uint32_t>(samples, 1u << 20)) * 2, '\0')).b); });
}
METHOD(void, push_app_audio, RustBuffer pcm, RustCallStatus* st) {
    take(pcm);  // shared app sound would go to listeners; there are none
    run(ptr, st, false, [](Core&) { return 0; });
}
METHOD(void, start_voice_memo, RustCallStatus* st) {
    run(ptr, st, false, [](Core& c) { c.memo_on = true; c.memo.clear(); return 0; });
}
METHOD(RustBuffer, stop_voice_memo, RustCallStatus* st) {
    return run(ptr, st, false, [](Core& c) {
        c.memo_on = false;
        std::optional<string> wav;
        if (!c.memo.empty()) wav = wav_of(c.memo);
        c.memo.clear();
        return ret_opt_bytes(wav);
    });
}
METHOD(int8_t, is_deafened, RustCallStatus* st) { return run(ptr, st, false, [](Core& c) { return int8_t(c.deafened); }); }
METHOD(int8_t, is_user_muted, uint64_t user, RustCallStatus* st) {
    return run(ptr, st, false, [&](Core& c) { return int8_t(c.muted_users.count(i64(user)) > 0); });
}
METHOD(void, set_user_muted, uint64_t user, int8_t on, RustCallStatus* st) {
    run(ptr, st, false, [&](Core& c) { if (on) c.muted_users.insert(i64(user)); else c.muted_users.erase(i64(user)); return 0; });
}
METHOD(float, user_volume, uint64_t user, RustCallStatus* st) {
    return run(ptr, st, false, [&](Core& c) { auto it = c.volumes.find(i64(user)); return it == c.volumes.end() ? 1.0f : it->second; });
}
METHOD(void, set_user_volume, uint64_t user, float v, RustCallStatus* st) {
    run(ptr, st, false, [&](Core& c) { c.volumes[i64(user)] = v; return 0; });
}
METHOD(void, set_master_volume, float v, RustCallStatus* st) { run(ptr, st, false, [&](Core& c) { c.set("master_volume", dec(v)); return 0; }); }
METHOD(void, set_beep_volume, float v, RustCallStatus* st) { run(ptr, st, false, [&](Core& c) { c.set("beep_volume", dec(v)); return 0; }); }
METHOD(void, set_mic_gain, float v, RustCallStatus* st) {
    run(ptr, st, false, [&](Core& c) { c.mic_gain = v; c.set("mic_gain", dec(v)); return 0; });
}
METHOD(void, set_dsp, int8_t ns, int8_t agc, int8_t hp, int8_t echo, RustCallStatus* st) {
    run(ptr, st, false, [&](Core& c) {
        c.settings["noise_suppression"] = ns != 0;
        c.settings["agc"] = agc != 0;
        c.settings["high_pass"] = hp != 0;
        c.set("echo_suppression", echo != 0);
        return 0;
    });
}
METHOD(void, set_jitter_ms, uint32_t ms, RustCallStatus* st) {
    run(ptr, st, false, [&](Core& c) { c.jitter = ms; c.set("jitter_ms", ms); return 0; });
}
METHOD(void, set_chat_history, int8_t on, float gb, RustCallStatus* st) {
    run(ptr, st, false, [&](Core& c) { c.settings["chat_history"] = on != 0; c.set("chat_history_gb", dec(gb)); return 0; });
}
METHOD(void, set_vox, int8_t enabled, float threshold, uint32_t hangover, RustCallStatus* st) {
    run(ptr, st, true, [&](Core& c) {
        c.vox_enabled = enabled != 0;
        c.vox_thr = threshold;
        c.vox_hang = hangover;
        if (!c.vox_enabled) c.vox_open = false;
        c.settings["vox_enabled"] = c.vox_enabled;
        c.settings["vox_threshold"] = dec(threshold);
        c.set("vox_hangover_ms", hangover);
        return 0;
    });
}
// One 20 ms frame, plus the jitter buffer; there is no network in between.
METHOD(int32_t, voice_latency_ms, RustCallStatus* st) { return run(ptr, st, false, [](Core& c) { return int32_t(c.jitter + 20); }); }
METHOD(RustBuffer, voice_latency_detail, RustCallStatus* st) {
    return run(ptr, st, false, [](Core& c) {
        return rb("буфер " + std::to_string(c.jitter) + " мс + кадр 20 мс + сеть 0 мс = " + std::to_string(c.jitter + 20) + " мс");
    });
}

// ── video ──

METHOD(void, push_video_encoded, int8_t kind, int8_t codec, int8_t key, int8_t rot, RustBuffer data_buf, RustCallStatus* st) {
    (void)kind;  // camera or screen: both are this user's one stream
    string data = arg_bytes(data_buf);
    run(ptr, st, false, [&](Core& c) {
        if (!c.connected() || !c.video_active) return 0;
        c.frames.push_back({uint64_t(c.s.my), uint8_t(codec), key != 0, ++c.vseq, uint8_t(rot), std::move(data)});
        while (c.frames.size() > 60) { c.frames.pop_front(); c.vdropped++; }
        return 0;
    });
}
METHOD(RustBuffer, poll_video_frame, RustCallStatus* st) {
    return run(ptr, st, false, [](Core& c) {
        Out o;
        if (c.frames.empty()) return rb(o.u8(0).b);
        Frame& f = c.frames.front();
        o.u8(1).u64(f.user).u8(f.codec).u8(f.key).u32(f.seq).u8(f.rot).bytes(f.data);
        c.frames.pop_front();
        return rb(o.b);
    });
}
METHOD(RustBuffer, wanted_video_params, RustCallStatus* st) {
    return run(ptr, st, false, [](Core& c) {
        Out o;
        o.u32(uint32_t(c.wanted_params.size()));
        for (uint32_t v : c.wanted_params) o.u32(v);
        return rb(o.b);
    });
}
METHOD(int8_t, wanted_video_codecs, RustCallStatus* st) { return run(ptr, st, false, [](Core& c) { return int8_t(c.wanted_codecs); }); }
METHOD(void, set_watched_streams, RustBuffer users_buf, RustBuffer volumes_buf, RustCallStatus* st) {
    In u{take(users_buf)}, v{take(volumes_buf)};
    run(ptr, st, false, [&](Core& c) {
        c.watched.clear();
        c.watched_volumes.clear();
        for (uint64_t n = u.b.empty() ? 0 : u.be(4); n > 0; n--) c.watched.push_back(u.be(8));
        for (uint64_t n = v.b.empty() ? 0 : v.be(4); n > 0; n--) {
            uint32_t bits = uint32_t(v.be(4));
            float f;
            memcpy(&f, &bits, 4);
            c.watched_volumes.push_back(f);
        }
        return 0;
    });
}

// ── proxy bridge (no tunnel: it checks its arguments and keeps count) ──

METHOD(RustBuffer, proxy_bridge_start, int32_t fd, RustBuffer host_buf, int16_t port, RustBuffer user_buf, RustBuffer pass_buf,
       int8_t block_quic, RustCallStatus* st) {
    string host = take(host_buf), user = take(user_buf), pass = take(pass_buf);
    return run(ptr, st, false, [&](Core& c) {
        if (fd < 0) return ret_opt_str(string("Нет дескриптора туннеля"));
        if (auto e = proxy_host_error(host)) return ret_opt_str(e);
        if (uint16_t(port) == 0) return ret_opt_str(string("Не указан порт прокси"));
        if (!user.empty() && pass.empty()) return ret_opt_str(string("Для прокси с логином нужен пароль"));
        c.pb_running = true;
        c.pb_fd = fd;
        c.pb_host = trim(host);
        c.pb_port = uint16_t(port);
        c.pb_user = user;
        c.pb_quic = block_quic != 0;
        c.pb_since = now_ms();
        c.pb_starts++;
        return ret_opt_str(std::nullopt);
    });
}
METHOD(int8_t, proxy_bridge_set_upstream, RustBuffer host_buf, int16_t port, RustBuffer user_buf, RustBuffer pass_buf, RustCallStatus* st) {
    string host = take(host_buf), user = take(user_buf), pass = take(pass_buf);
    return run(ptr, st, false, [&](Core& c) {
        if (!c.pb_running || proxy_host_error(host) || uint16_t(port) == 0 || (!user.empty() && pass.empty())) return int8_t(0);
        c.pb_host = trim(host);
        c.pb_port = uint16_t(port);
        c.pb_user = user;
        c.pb_upstreams++;
        return int8_t(1);
    });
}
METHOD(int8_t, proxy_bridge_running, RustCallStatus* st) { return run(ptr, st, false, [](Core& c) { return int8_t(c.pb_running); }); }
METHOD(void, proxy_bridge_stop, RustCallStatus* st) {
    run(ptr, st, false, [](Core& c) { c.pb_running = false; c.pb_fd = -1; return 0; });
}
METHOD(RustBuffer, proxy_bridge_stats, RustCallStatus* st) {
    return run(ptr, st, false, [](Core& c) {
        if (!c.pb_running) return rb("");
        return rb("→ " + c.pb_host + ":" + std::to_string(c.pb_port) + (c.pb_user.empty() ? "" : " (" + c.pb_user + ")") +
                  " · запусков " + std::to_string(c.pb_starts) + " · смен прокси " + std::to_string(c.pb_upstreams) +
                  " · QUIC " + (c.pb_quic ? "закрыт" : "открыт") + " · работает " +
                  std::to_string((now_ms() - c.pb_since) / 1000) + " с · передано 0 Б (заглушка без туннеля)");
    });
}

// ── feedback ──

METHOD(void, send_feedback, uint8_t kind, RustBuffer text_buf, RustBuffer image_buf, RustCallStatus* st) {
    string text = take(text_buf);
    auto image = arg_opt_bytes(image_buf);
    run(ptr, st, false, [&](Core& c) {
        i64 t = now_ms();
        string line = clock_text(t) + (kind == 1 ? " [ошибка] " : " [отзыв] ") + text;
        if (image) {
            string name = "feedback-" + std::to_string(t) + ".jpg";
            write_file(c.dir + "/" + name, *image);
            line += " (картинка " + name + ", " + std::to_string(image->size()) + " Б)";
        }
        append_file(c.dir + "/feedback.log", line + "\n");
        return 0;
    });
}

// ── top-level functions ──

FUNC(RustBuffer, normalize_addr, RustBuffer addr, RustCallStatus* st) {
    string a = take(addr);
    return plain(st, [&] { return rb(parse_addr(a).value_or(trim(a))); });
}
FUNC(RustBuffer, proxy_host_error, RustBuffer host, RustCallStatus* st) {
    string h = take(host);
    return plain(st, [&] { return ret_opt_str(proxy_host_error(h)); });
}
FUNC(RustBuffer, people_text, uint32_t n, RustCallStatus* st) { return plain(st, [&] { return rb(people_text(n)); }); }
FUNC(RustBuffer, on_air_text, uint32_t n, RustCallStatus* st) { return plain(st, [&] { return rb(people_text(n) + " в эфире"); }); }
FUNC(RustBuffer, chat_welcome_title, RustBuffer channel, RustCallStatus* st) {
    string name = take(channel);
    return plain(st, [&] { return rb("Добро пожаловать в «" + name + "»!"); });
}
FUNC(RustBuffer, chat_welcome_body, uint8_t theme, RustCallStatus* st) {
    return plain(st, [&] {
        static const char* what[] = {"для разговора", "для семьи", "для игры", "для работы", "для друзей", "для сообщества"};
        return rb(string("Здесь пока пусто. Это канал ") + what[theme < 6 ? theme : 0] +
                  ": напиши первым или зажми кнопку эфира и скажи что-нибудь.");
    });
}
FUNC(RustBuffer, strings_json, RustCallStatus* st) { return plain(st, [] { return rb("{}"); }); }
// A theme's words and accent are the server's: world.json "lexicon", else {} (the app's own).
FUNC(RustBuffer, lexicon_json, uint8_t theme, RustCallStatus* st) {
    return plain(st, [&] {
        string text, dir;
        {
            std::lock_guard<std::mutex> lk(g_dir_mu);
            dir = g_dir;
        }
        json w;
        if (!dir.empty() && read_file(dir + "/world.json", text)) w = json::parse(text, nullptr, false);
        const json& l = at(at(w, "lexicon"), std::to_string(theme).c_str());
        return rb(l.is_object() ? dump(l) : "{}");
    });
}
FUNC(void, core_log, RustBuffer line, RustCallStatus* st) {
    string text = take(line);
    (void)st;
    std::lock_guard<std::mutex> lk(g_dir_mu);
    if (!g_dir.empty()) append_file(g_dir + "/core.log", clock_text(now_ms()) + " " + text + "\n");
}

// ── integrity checks: low 16 bits of FNV-1a over the name after "uniffi_gsmobile_checksum_" ──

static constexpr uint32_t fnv1a(const char* s, uint32_t h = 2166136261u) {
    return *s ? fnv1a(s + 1, (h ^ uint8_t(*s)) * 16777619u) : h;
}
#define CHECKSUM(name) \
    EXPORT uint16_t uniffi_gsmobile_checksum_##name() { return uint16_t(fnv1a(#name) & 0xFFFF); }

CHECKSUM(func_chat_welcome_body)
CHECKSUM(func_chat_welcome_title)
CHECKSUM(func_core_log)
CHECKSUM(func_lexicon_json)
CHECKSUM(func_normalize_addr)
CHECKSUM(func_on_air_text)
CHECKSUM(func_people_text)
CHECKSUM(func_proxy_host_error)
CHECKSUM(func_strings_json)
CHECKSUM(method_core_app_version)
CHECKSUM(method_core_auth_token)
CHECKSUM(method_core_avatar_bytes)
CHECKSUM(method_core_command_json)
CHECKSUM(method_core_dm_image)
CHECKSUM(method_core_emblem_bytes)
CHECKSUM(method_core_file_thumb)
CHECKSUM(method_core_is_deafened)
CHECKSUM(method_core_is_user_muted)
CHECKSUM(method_core_map_bytes)
CHECKSUM(method_core_mic_level)
CHECKSUM(method_core_parent_or_self)
CHECKSUM(method_core_poll_video_frame)
CHECKSUM(method_core_proxy_bridge_running)
CHECKSUM(method_core_proxy_bridge_set_upstream)
CHECKSUM(method_core_proxy_bridge_start)
CHECKSUM(method_core_proxy_bridge_stats)
CHECKSUM(method_core_proxy_bridge_stop)
CHECKSUM(method_core_push_app_audio)
CHECKSUM(method_core_push_capture)
CHECKSUM(method_core_push_video_encoded)
CHECKSUM(method_core_read_playback)
CHECKSUM(method_core_rev)
CHECKSUM(method_core_save_settings_json)
CHECKSUM(method_core_send_dm)
CHECKSUM(method_core_send_feedback)
CHECKSUM(method_core_send_file)
CHECKSUM(method_core_set_active_dm)
CHECKSUM(method_core_set_avatar)
CHECKSUM(method_core_set_beep_volume)
CHECKSUM(method_core_set_chat_history)
CHECKSUM(method_core_set_dsp)
CHECKSUM(method_core_set_jitter_ms)
CHECKSUM(method_core_set_master_volume)
CHECKSUM(method_core_set_mic_gain)
CHECKSUM(method_core_set_ptt)
CHECKSUM(method_core_set_user_muted)
CHECKSUM(method_core_set_user_volume)
CHECKSUM(method_core_set_vox)
CHECKSUM(method_core_set_watched_streams)
CHECKSUM(method_core_settings_json)
CHECKSUM(method_core_snapshot_json)
CHECKSUM(method_core_start_voice_memo)
CHECKSUM(method_core_stop_voice_memo)
CHECKSUM(method_core_take_channel_gone)
CHECKSUM(method_core_take_channel_renamed)
CHECKSUM(method_core_take_join_denied)
CHECKSUM(method_core_take_pin_joined)
CHECKSUM(method_core_take_video_rx_diag)
CHECKSUM(method_core_take_yandex_url)
CHECKSUM(method_core_upload_emblem)
CHECKSUM(method_core_user_volume)
CHECKSUM(method_core_voice_latency_detail)
CHECKSUM(method_core_voice_latency_ms)
CHECKSUM(method_core_wanted_video_codecs)
CHECKSUM(method_core_wanted_video_params)
CHECKSUM(method_core_wants_capture)
CHECKSUM(method_core_warehouse_maps_json)
CHECKSUM(method_corelistener_on_state_changed)
CHECKSUM(constructor_core_new)
