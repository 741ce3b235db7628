#!/usr/bin/env python3
"""Stand-in for the app's backend server (听书), written from the app's callers (the thread classes and
the handlers under src/main/java/com/galmedex/mkl/voice). Python 3.11 standard library only.

    python3 stubs/server/server.py [port]      (default 8080; 0 = a free port; binds 127.0.0.1)

Answers POST /api/<action> (form fields, UTF-8) with one JSON object whose scalars are all strings,
computed from data.json beside this file and the request; serves GET /pic/<name>.png, /audio/<chapter id>.wav
(Range aware), /head/<userid>.jpg and /ad/<id>.html. What the app changes (users, favourites, likes,
comments, VIP dates, pictures) lives in memory while it runs.
"""
import base64, calendar, datetime, hashlib, itertools, json, os, re, struct, sys, threading, urllib.parse, uuid, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

DATA = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json"), encoding="utf-8"))
BOOKS = {b["id"]: b for b in DATA["books"]}
PRICES = dict(DATA["prices"])  # 价格 -> 月数
BOOKSIZE, VOICESIZE, COMMENTSIZE, HOMESIZE = 10, 20, 10, 4
# 首页三个栏目，也是搜索的特殊关键字：收听数、更新时间、上架先后（id）由大到小
SECTIONS = {"热门推荐": lambda b: b["viewtime"], "最新更新": lambda b: b["updatetime"], "新书上架": lambda b: int(b["id"])}

lock = threading.Lock()
users = {}     # userid -> {pwd, finish (date|None), head (bytes|None)}
favs = {}      # owner -> [book id], newest first
zans = set()   # (owner, book id)
zannum = {b["id"]: b["zan"] for b in DATA["books"]}
comments = {}  # book id -> [row], newest first
orderno = itertools.count(1)
orders = []    # 未付的订单：(userid, price)，payresult 用掉一个


def chapters(book):
	bid = int(book["id"])
	return [{"id": str(bid * 1000 + zj), "typeid": book["id"], "title": "第%03d集" % zj, "zj": str(zj),
		"vid": "0" if zj <= book["free"] else "1", "sec": book["sec"]} for zj in range(1, book["js"] + 1)]


def chapter(cid):
	b = BOOKS.get(cid[:-3]) if cid.isdigit() else None
	return next((c for c in chapters(b) if c["id"] == cid), None) if b else None


def totalpage(n, size):
	return str((n + size - 1) // size)


def pagenum(f):
	return max(1, int(f.get("pagenum") or 1))


class Handler(BaseHTTPRequestHandler):
	def log_message(self, *a):
		pass

	def base(self):
		return "http://" + (self.headers.get("Host") or "127.0.0.1:%d" % self.server.server_port)

	def bookrow(self, b):
		r = {k: str(b[k]) for k in ("id", "name", "zz", "by", "js", "zt", "updatetime", "viewtime", "des")}
		r["picurl"] = self.base() + "/pic/book_%s.png" % b["id"]
		return r

	def booklist(self, books):
		return [self.bookrow(b) for b in books]

	def chapterrow(self, c):
		r = {k: c[k] for k in ("id", "typeid", "title", "zj", "vid")}
		r["downurl"] = self.base() + "/audio/%s.wav" % c["id"]
		return r

	def send(self, code, body, ctype, extra=()):
		self.send_response(code)
		self.send_header("Content-Type", ctype)
		self.send_header("Content-Length", str(len(body)))
		for k, v in extra:
			self.send_header(k, v)
		self.end_headers()
		self.wfile.write(body)

	def do_POST(self):
		m = re.fullmatch(r"/api/(\w+)", self.path)
		fn = m and getattr(self, "api_" + m.group(1), None)
		if not fn:
			return self.send(404, b"{}", "application/json; charset=utf-8")
		body = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("utf-8")
		f = {k: v[0] for k, v in urllib.parse.parse_qs(body, keep_blank_values=True).items()}
		f["owner"] = f.get("userid") or f.get("sbid", "")
		with lock:
			r = fn(f)
		self.send(200, json.dumps(r, ensure_ascii=False, separators=(",", ":")).encode("utf-8"), "application/json; charset=utf-8")

	# 首页
	def api_main(self, f):
		ads = [dict(a, url=self.base() + "/ad/%s.html" % a["id"]) for a in DATA["ads"]]
		return {"status": "200", "categorysize": str(len(DATA["categories"])), "ad": ads,
			"phlist": self.booklist(self.section("热门推荐")[:HOMESIZE]), "zt": DATA["topics"],
			"updatelist": self.booklist(self.section("最新更新")[:HOMESIZE]), "by": DATA["narrators"],
			"zxlist": self.booklist(self.section("新书上架")[:HOMESIZE])}

	def section(self, title):
		return sorted(DATA["books"], key=SECTIONS[title], reverse=True)

	def category(self, f):
		i = int(f.get("categoryindex") or 0)
		return DATA["categories"][i - 1] if 1 <= i <= len(DATA["categories"]) else None

	def incategory(self, cid, key, reverse):
		return sorted((b for b in DATA["books"] if b["categoryid"] == cid), key=lambda b: b[key], reverse=reverse)

	def api_mainvoice(self, f):
		c = self.category(f)
		return {"tj": [{"categoryid": c["id"], "categoryname": c["name"],
			"tjlist": self.booklist(self.incategory(c["id"], "tj", False)[:HOMESIZE])}] if c else []}

	def api_mainph(self, f):
		c = self.category(f)
		return {"categoryphlist": [{"categoryid": c["id"], "categoryname": c["name"],
			"types": self.booklist(self.incategory(c["id"], "viewtime", True)[:BOOKSIZE])}] if c else []}

	def api_mainfl(self, f):
		return {"categorylist": DATA["categories"]}

	def api_mainzt(self, f):
		return {"ztlist": DATA["topics"]}

	# 列表
	def books(self, rows, f, key="voicelist"):
		n = pagenum(f)
		return {key: self.booklist(rows[(n - 1) * BOOKSIZE:n * BOOKSIZE]), "totalpage": totalpage(len(rows), BOOKSIZE), "pagenum": str(n)}

	def api_voicetypelist(self, f):
		order = {"viewtime": ("viewtime", True), "tj": ("tj", False)}.get(f.get("ordercolumn"), ("updatetime", True))
		return self.books([b for b in self.incategory(f.get("categoryid"), *order) if f.get("title", "") in ("", b["zt"])], f)

	def api_voicesearchlist(self, f):
		k = f.get("title", "")
		if k in SECTIONS:
			return self.books(self.section(k), f)
		return self.books(sorted((b for b in DATA["books"] if k in b["name"] or k in b["zz"] or k in b["by"] or k in b["tags"]),
			key=lambda b: -b["viewtime"]), f)

	def api_voicehotkeylist(self, f):
		return {"hotkeylist": [{"name": k} for k in DATA["hotkeys"]]}

	def api_favlist(self, f):
		return self.books([BOOKS[i] for i in favs.get(f["owner"], [])], f, "favlist")

	# 章节
	def voices(self, cs, n):
		return {"voicelist": [self.chapterrow(c) for c in cs[(n - 1) * VOICESIZE:n * VOICESIZE]], "pagenum": str(n),
			"totalpage": totalpage(len(cs), VOICESIZE), "pagesize": str(VOICESIZE), "pageSize": str(VOICESIZE)}

	def api_voicelist(self, f):
		b = BOOKS.get(f.get("typeid"))
		return self.voices(chapters(b) if b else [], pagenum(f))

	def api_voicehislist(self, f):
		b = BOOKS.get(f.get("typeid"))
		cs = chapters(b) if b else []
		i = next((i for i, c in enumerate(cs) if c["id"] == f.get("title")), 0)
		return dict(self.voices(cs, i // VOICESIZE + 1), position=str(i % VOICESIZE))

	def api_voiceerror(self, f):
		print("voiceerror book %s chapter %s" % (f.get("typeid"), f.get("title")), file=sys.stderr, flush=True)
		return {"status": "200"}

	def api_apperror(self, f):
		print("apperror %s:\n%s" % (f["owner"], f.get("msg", "")), file=sys.stderr, flush=True)
		return {"status": "200"}

	# 详情、评论、赞、收藏
	def api_getvoiceview(self, f):
		b = BOOKS.get(f.get("id"))
		return {"status": "200", "des": b["des"], "zannum": str(zannum[b["id"]])} if b else {"status": "0"}

	def api_getvoicecomment(self, f):
		cs, n = comments.get(f.get("id"), []), pagenum(f)
		return {"status": "200", "commentlist": cs[(n - 1) * COMMENTSIZE:n * COMMENTSIZE], "totalpage": totalpage(len(cs), COMMENTSIZE), "actionreturn": "0"}

	def api_comment(self, f):
		if f.get("id") not in BOOKS or not f.get("title"):
			return {"status": "0", "actionreturn": "0", "commentlist": []}
		o = f.get("userid") or "游客" + f.get("sbid", "")[-4:]
		row = {"userid": o, "title": f["title"], "postdate": datetime.datetime.now().strftime("%Y-%m-%d %H:%M")}
		comments.setdefault(f["id"], []).insert(0, row)
		return {"status": "200", "actionreturn": "1", "commentlist": [row]}

	def api_zan(self, f):
		if f.get("id") not in BOOKS:
			return {"status": "0"}
		if (f["owner"], f["id"]) in zans:
			return {"status": "300"}
		zans.add((f["owner"], f["id"]))
		zannum[f["id"]] += 1
		return {"status": "200"}

	def api_fav(self, f):
		if f.get("id") not in BOOKS:
			return {"status": "0"}
		mine = favs.setdefault(f["owner"], [])
		if f["id"] in mine:
			return {"status": "300"}
		mine.insert(0, f["id"])
		return {"status": "200"}

	def api_favdel(self, f):
		mine = favs.get(f["owner"], [])
		if f.get("id") in mine:
			mine.remove(f["id"])
		return {"status": "200"}

	def api_favdelall(self, f):
		favs.pop(f["owner"], None)
		return {"status": "200"}

	# 用户
	def userinfo(self, uid):
		u = users[uid]
		fin = u["finish"]
		return {"status": "200", "state": "1" if fin and fin >= datetime.date.today() else "0",
			"finishtime": fin.isoformat() if fin else "", "userhead": "/head/%s.jpg" % uid if u["head"] else ""}

	def api_register(self, f):
		uid = f.get("userid", "")
		if not uid or uid in users:
			return {"status": "300"}
		users[uid] = {"pwd": f.get("userpwd", ""), "finish": None, "head": None}
		return {"status": "200"}

	def api_login(self, f):
		u = users.get(f.get("userid", ""))
		return self.userinfo(f["userid"]) if u and u["pwd"] == f.get("userpwd") else {"status": "300"}

	def api_getuserinfo(self, f):
		return self.userinfo(f["userid"]) if f.get("userid") in users else {"status": "300"}

	def api_setuserhead(self, f):
		if f.get("userid") not in users:
			return {"status": "300"}
		users[f["userid"]]["head"] = base64.b64decode(f.get("userhead", ""))
		return {"status": "200", "userhead": "/head/%s.jpg" % f["userid"]}

	# 支付
	def api_getwxappId(self, f):
		w = DATA["weixin"]
		return {"status": "200", "weixin_appId": w["appId"], "weixin_mchId": w["mchId"], "weixin_privateKey": w["privateKey"]}

	def api_getpaytype(self, f):
		return {"status": "200", "newpaytime": ",".join(p for p, m in DATA["prices"])}

	def order(self):
		return "%s%04d" % (datetime.datetime.now().strftime("%Y%m%d%H%M%S"), next(orderno))

	def months(self, f):
		return PRICES.get(f.get("price"), min(PRICES.values()))

	def api_payorder(self, f):
		if f.get("userid") not in users:
			return {"status": "300"}
		orders.append((f["userid"], f.get("price", "")))
		biz = json.dumps({"out_trade_no": self.order(), "total_amount": "%s.00" % f.get("price", ""),
			"subject": "VIP会员%d个月" % self.months(f), "passback_params": f["userid"]}, ensure_ascii=False, separators=(",", ":"))
		q = urllib.parse.urlencode([("app_id", DATA["alipay"]["appId"]), ("biz_content", biz), ("charset", "utf-8"),
			("method", "alipay.trade.app.pay"), ("sign_type", "RSA2"), ("timestamp", datetime.datetime.now().strftime("%Y-%m-%d %H:%M:%S")), ("version", "1.0")])
		# 签名：以 SHA-256 摘要代替支付宝的 RSA2 签名
		sign = base64.b64encode(hashlib.sha256(q.encode()).digest()).decode()
		return {"status": "200", "payinfo": q + "&" + urllib.parse.urlencode({"sign": sign})}

	def api_wxpayorder(self, f):
		if f.get("userid") not in users:
			return {"status": "300"}
		orders.append((f["userid"], f.get("price", "")))
		w = DATA["weixin"]
		r = {"appid": w["appId"], "partnerid": w["mchId"], "prepayid": "wx" + self.order(), "package": "Sign=WXPay",
			"noncestr": uuid.uuid4().hex, "timestamp": str(int(datetime.datetime.now().timestamp()))}
		s = "&".join("%s=%s" % kv for kv in sorted(r.items())) + "&key=" + w["privateKey"]
		return {"status": "200", "appId": r["appid"], "partnerId": r["partnerid"], "prepayId": r["prepayid"],
			"packageValue": r["package"], "nonceStr": r["noncestr"], "timeStamp": r["timestamp"],
			"sign": hashlib.md5(s.encode()).hexdigest().upper()}

	def api_payresult(self, f):
		u = users.get(f.get("userid", ""))
		o = (f.get("userid", ""), f.get("price", ""))
		if not u or o not in orders:
			return {"status": "300"}
		orders.remove(o)
		d = max(datetime.date.today(), u["finish"] or datetime.date.min)
		y, m = divmod(d.month - 1 + self.months(f), 12)
		y, m = d.year + y, m + 1
		u["finish"] = datetime.date(y, m, min(d.day, calendar.monthrange(y, m)[1]))
		return {"status": "200", "finishtime": u["finish"].isoformat()}

	# 文件
	def do_GET(self):
		kind, _, name = urllib.parse.unquote(urllib.parse.urlsplit(self.path).path)[1:].partition("/")
		name, _, ext = name.rpartition(".")
		if {"pic": "png", "audio": "wav", "head": "jpg", "ad": "html"}.get(kind) != ext or not name or "/" in name:
			return self.send(404, b"", "text/plain")
		if kind == "pic":
			return self.send(200, png(name), "image/png")
		ad = next((a for a in DATA["ads"] if a["id"] == name), None)
		if kind == "ad" and ad:
			html = "<html><head><meta charset=\"utf-8\"><title>%s</title></head><body><h1>%s</h1></body></html>" % (ad["name"], ad["name"])
			return self.send(200, html.encode("utf-8"), "text/html; charset=utf-8")
		if kind == "head" and users.get(name, {}).get("head"):
			return self.send(200, users[name]["head"], "image/jpeg")
		c = chapter(name) if kind == "audio" else None
		if not c:
			return self.send(404, b"", "text/plain")
		data = wav(c["sec"])
		r = re.fullmatch(r"bytes=(\d*)-(\d*)", self.headers.get("Range") or "")
		if not r or not (r.group(1) or r.group(2)):
			return self.send(200, data, "audio/wav", [("Accept-Ranges", "bytes")])
		n = len(data)
		a, b = (int(r.group(1)), min(int(r.group(2) or n - 1), n - 1)) if r.group(1) else (max(0, n - int(r.group(2))), n - 1)
		if a > b:
			return self.send(416, b"", "audio/wav", [("Content-Range", "bytes */%d" % n)])
		self.send(206, data[a:b + 1], "audio/wav", [("Accept-Ranges", "bytes"), ("Content-Range", "bytes %d-%d/%d" % (a, b, n))])


def png(name, size=32):
	"""纯色 PNG，颜色取自名字"""
	rgb = hashlib.md5(name.encode("utf-8")).digest()[:3]
	chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
	raw = (b"\0" + rgb * size) * size
	return b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0)) + \
		chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b"")


def wav(sec, rate=8000):
	"""静音 WAV：8 kHz、8 位、单声道"""
	n = sec * rate
	return b"RIFF" + struct.pack("<I4s4sIHHIIHH4sI", 36 + n, b"WAVE", b"fmt ", 16, 1, 1, rate, rate, 1, 8, b"data", n) + b"\x80" * n


if __name__ == "__main__":
	server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8080), Handler)
	print("listening on http://127.0.0.1:%d" % server.server_port, flush=True)
	server.serve_forever()
