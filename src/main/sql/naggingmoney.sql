-- The bundled database res/raw/naggingmoney: the schema the app reads and writes, and the seed rows
-- its jobs need. MainActivity copies it (Util.copyDatabase) before DB.init opens it. This file is
-- its source; rebuild the binary from the project root with:
--
--   rm -f src/main/res/raw/naggingmoney && sqlite3 src/main/res/raw/naggingmoney < src/main/sql/naggingmoney.sql
--
-- year, month, day and weekday are INTEGER so that '3' and '03' compare alike; money columns are
-- NUMERIC so that "120" reads back as "120". kind/sex/start/type/range_s/range_e/total/level are
-- compared by the reply queries both as numbers and as quoted text.
PRAGMA user_version = 1;

CREATE TABLE post_list (
	id INTEGER PRIMARY KEY AUTOINCREMENT,
	user_id INTEGER NOT NULL DEFAULT 0,
	type INTEGER NOT NULL DEFAULT 1,          -- 1 expense, 2 reply, 3 income, 4 transfer
	pi TEXT DEFAULT '',                        -- account of an expense or income
	src TEXT DEFAULT '',                       -- account money leaves (expense, transfer)
	dest TEXT DEFAULT '',                      -- account money enters (income, transfer)
	date TEXT DEFAULT '',                      -- yyyy-MM-dd HH:mm:ss
	year INTEGER, month INTEGER, day INTEGER,
	week TEXT DEFAULT '',                      -- 日 一 二 三 四 五 六
	week_str TEXT DEFAULT '',
	weekday INTEGER,                           -- 1 Monday .. 7 Sunday
	content TEXT DEFAULT '',
	name TEXT DEFAULT '',
	money NUMERIC DEFAULT 0,
	money2 NUMERIC DEFAULT 0,                  -- money in the default currency
	currency TEXT DEFAULT '',
	item_type TEXT DEFAULT '',
	remark TEXT DEFAULT '',
	post_photo TEXT DEFAULT '',
	reply_photo TEXT DEFAULT '',
	reply_name TEXT DEFAULT '',
	inv_num TEXT DEFAULT '',
	inv_win TEXT DEFAULT ''
);
CREATE INDEX post_list_user_date ON post_list (user_id, date);

CREATE TABLE account (
	id INTEGER PRIMARY KEY AUTOINCREMENT,
	user_id INTEGER NOT NULL DEFAULT 0,
	type TEXT DEFAULT '',
	name TEXT DEFAULT '',
	balance NUMERIC DEFAULT 0,
	currency TEXT DEFAULT '',
	remark TEXT DEFAULT '',
	expense INTEGER DEFAULT 1,
	income INTEGER DEFAULT 1,
	exclude INTEGER DEFAULT 0,
	sort INTEGER DEFAULT 0
);

CREATE TABLE schedule (
	id INTEGER PRIMARY KEY AUTOINCREMENT,
	user_id INTEGER NOT NULL DEFAULT 0,
	name TEXT DEFAULT '',
	type TEXT DEFAULT '',                      -- 每日 每週 每月
	day TEXT DEFAULT '',
	month TEXT DEFAULT '',
	src TEXT DEFAULT '',
	dest TEXT DEFAULT '',
	money NUMERIC DEFAULT 0,
	fee NUMERIC DEFAULT 0,
	remark TEXT DEFAULT '',
	remind INTEGER DEFAULT 0,
	disable INTEGER DEFAULT 0,
	split TEXT DEFAULT '',
	first_pay TEXT DEFAULT '',
	run_at TEXT DEFAULT '',
	sort INTEGER DEFAULT 0
);

CREATE TABLE user (
	id INTEGER PRIMARY KEY,
	user TEXT DEFAULT '',
	name TEXT DEFAULT '',
	password TEXT DEFAULT '',                  -- md5
	sex TEXT DEFAULT '0',
	role TEXT DEFAULT '1',
	login_count INTEGER DEFAULT 0,
	google TEXT DEFAULT '',
	facebook TEXT DEFAULT '',
	first TEXT DEFAULT '',
	login_time TEXT DEFAULT ''
);

CREATE TABLE config (
	id INTEGER PRIMARY KEY AUTOINCREMENT,
	name TEXT DEFAULT '',
	setting TEXT DEFAULT ''
);

CREATE TABLE config_role (
	id INTEGER PRIMARY KEY AUTOINCREMENT,
	user_id INTEGER NOT NULL DEFAULT 0,
	kind INTEGER,
	name TEXT DEFAULT '',
	nickname TEXT DEFAULT ''
);

CREATE TABLE config_user (
	id INTEGER PRIMARY KEY AUTOINCREMENT,
	user_id INTEGER NOT NULL DEFAULT 0,
	type TEXT DEFAULT '',                      -- budget (over) / budget_close
	key_1 TEXT DEFAULT '',                     -- day / week / month
	set_2 INTEGER DEFAULT 0                    -- reminders given in this period
);

CREATE TABLE currency (
	id INTEGER PRIMARY KEY AUTOINCREMENT,
	name TEXT DEFAULT '',                      -- code, e.g. TWD
	tw TEXT DEFAULT '',                        -- label
	common INTEGER DEFAULT 0,
	currency NUMERIC DEFAULT 0                 -- units for 1 USD
);

CREATE TABLE keyword (
	id INTEGER PRIMARY KEY AUTOINCREMENT,
	name TEXT DEFAULT '',
	item_type TEXT DEFAULT ''
);

CREATE TABLE item (
	id INTEGER PRIMARY KEY AUTOINCREMENT,
	name TEXT DEFAULT '',
	item_type TEXT DEFAULT ''
);

CREATE TABLE item_pi (
	id INTEGER PRIMARY KEY AUTOINCREMENT,
	user_id INTEGER NOT NULL DEFAULT 0,
	status INTEGER DEFAULT 1,
	kind INTEGER DEFAULT 1,
	type INTEGER DEFAULT 1,
	name TEXT DEFAULT ''
);

CREATE TABLE reply (
	id INTEGER PRIMARY KEY AUTOINCREMENT,
	system_id TEXT DEFAULT '',
	kind INTEGER DEFAULT 0,                    -- role; 0 any role
	sex INTEGER DEFAULT 0,                     -- 0 any
	start INTEGER DEFAULT 2,                   -- 1 first, 2 expense, 3 income
	type INTEGER DEFAULT 0,                    -- item type; 0 any
	range_s NUMERIC DEFAULT 0,
	range_e NUMERIC DEFAULT 0,
	time_s TEXT DEFAULT '',
	time_e TEXT DEFAULT '',
	keyword TEXT DEFAULT '',                   -- [kw][kw]
	total INTEGER DEFAULT 0,
	content TEXT DEFAULT ''                    -- %s item, %m money, %n nickname
);

CREATE TABLE reply_daily (
	id INTEGER PRIMARY KEY AUTOINCREMENT,
	date TEXT DEFAULT '',
	kind INTEGER DEFAULT 0,
	sex INTEGER DEFAULT 0,
	start INTEGER DEFAULT 2,
	type INTEGER DEFAULT 0,
	range_s NUMERIC DEFAULT 0,
	range_e NUMERIC DEFAULT 0,
	time_s TEXT DEFAULT '',
	time_e TEXT DEFAULT '',
	keyword TEXT DEFAULT '',
	total INTEGER DEFAULT 0,
	content TEXT DEFAULT ''
);

CREATE TABLE reply_budget (
	id INTEGER PRIMARY KEY AUTOINCREMENT,
	budget_type TEXT DEFAULT '',               -- day / week / month
	kind INTEGER DEFAULT 0,
	sex INTEGER DEFAULT 0,
	type INTEGER DEFAULT 1,                    -- 1 close to the budget, 2 over it
	level INTEGER DEFAULT 1,
	content TEXT DEFAULT ''                    -- %n nickname, %b budget, %o difference, %m total
);

-- the no-account user (password 12345678); every user list leaves id 11 out
INSERT INTO user (id, user, name, password, sex, role, first) VALUES
	(11, 'no_account', '', '25d55ad283aa400af464c76d713c07ad', '0', '1', '1');

INSERT INTO config (name, setting) VALUES ('developer_reply', '0');

INSERT INTO currency (name, tw, common, currency) VALUES
	('TWD', '新台幣', 1, 30),
	('USD', '美元', 1, 1),
	('JPY', '日圓', 1, 150),
	('EUR', '歐元', 1, 0.92),
	('CNY', '人民幣', 1, 7.2),
	('HKD', '港幣', 1, 7.8),
	('KRW', '韓元', 0, 1350),
	('GBP', '英鎊', 0, 0.79),
	('THB', '泰銖', 0, 36);

-- item types are the indexes of App.ITEM_TYPE_CSV: 1 餐飲 2 交通 3 購物 4 娛樂 5 居家 6 醫療 7 教育 8 薪資 9 其他
INSERT INTO keyword (name, item_type) VALUES
	('早餐', '1'), ('午餐', '1'), ('晚餐', '1'), ('咖啡', '1'), ('飲料', '1'),
	('捷運', '2'), ('公車', '2'), ('計程車', '2'), ('加油', '2'),
	('衣服', '3'), ('鞋', '3'),
	('電影', '4'), ('唱歌', '4'),
	('房租', '5'), ('水費', '5'), ('電費', '5'),
	('看醫生', '6'), ('藥', '6'),
	('書', '7'), ('補習', '7'),
	('薪水', '8'), ('獎金', '8');

INSERT INTO item (name, item_type) VALUES
	('便當', '1'), ('麵包', '1'), ('高鐵', '2'), ('停車費', '2'), ('手機', '3'), ('遊戲', '4'),
	('衛生紙', '5'), ('牙醫', '6'), ('學費', '7'), ('股利', '8'), ('紅包', '9');

INSERT INTO reply (system_id, kind, sex, start, type, range_s, range_e, keyword, content) VALUES
	('1', 0, 0, 1, 0, 0, 0, '', '%n，今天也要好好記帳喔！'),
	('2', 0, 0, 2, 0, 0, 0, '', '%s花了%m元，%n要省著點用啊！'),
	('3', 0, 0, 2, 1, 0, 0, '', '又在吃%s？%n小心變胖喔！'),
	('4', 0, 0, 2, 0, 0, 0, '[咖啡]', '%n又喝咖啡，一杯%m元耶！'),
	('5', 0, 0, 3, 0, 0, 0, '', '收入%m元，%n記得存起來喔！'),
	('6', 1, 0, 1, 0, 0, 0, '', '%n，媽媽看著你記帳喔。'),
	('7', 1, 0, 2, 0, 0, 0, '', '%s要%m元？%n，錢要花在刀口上。'),
	('8', 1, 0, 2, 0, 1000, 100000000, '', '%m元的%s！%n，媽媽心臟不好啊！'),
	('9', 1, 0, 3, 0, 0, 0, '', '%n真棒，賺了%m元！'),
	('10', 2, 0, 1, 0, 0, 0, '', '%n，爸爸來檢查帳本了。'),
	('11', 2, 0, 2, 0, 0, 0, '', '%s？%n，這%m元花得值得嗎？'),
	('12', 2, 0, 2, 0, 1000, 100000000, '', '%s花%m元？%n，爸爸要跟你談談。'),
	('13', 2, 0, 3, 0, 0, 0, '', '收入%m元，%n做得好。'),
	('14', 3, 0, 1, 0, 0, 0, '', '%n～今天要記得帶我去吃好吃的！'),
	('15', 3, 0, 2, 0, 0, 0, '', '%s花%m元，%n下次也買給我嘛！'),
	('16', 3, 0, 2, 0, 1000, 100000000, '', '%m元！%n買%s都不買禮物給我！'),
	('17', 3, 0, 3, 0, 0, 0, '', '%n賺了%m元，請客請客！'),
	('18', 4, 0, 1, 0, 0, 0, '', '%n，我陪你一起記帳。'),
	('19', 4, 0, 2, 0, 0, 0, '', '%s %m元，%n別太累了。'),
	('20', 4, 0, 2, 0, 1000, 100000000, '', '%m元的%s，%n想清楚了嗎？'),
	('21', 4, 0, 3, 0, 0, 0, '', '%n好厲害，多了%m元！'),
	('22', 5, 0, 1, 0, 0, 0, '', '%n，今天花錢前先想想喔。'),
	('23', 5, 0, 2, 0, 0, 0, '', '%s又花%m元？%n，家用不夠啦！'),
	('24', 5, 0, 2, 0, 1000, 100000000, '', '%s要%m元？%n，這個月要吃土了！'),
	('25', 5, 0, 3, 0, 0, 0, '', '%n收入%m元，交給我保管吧。'),
	('26', 6, 0, 1, 0, 0, 0, '', '%n，今天的零用錢要省著用。'),
	('27', 6, 0, 2, 0, 0, 0, '', '%s花了%m元？%n你給我說清楚！'),
	('28', 6, 0, 2, 0, 1000, 100000000, '', '%m元的%s？%n今晚睡沙發！'),
	('29', 6, 0, 3, 0, 0, 0, '', '%n賺了%m元，全部上繳！');

INSERT INTO reply_budget (budget_type, kind, sex, type, level, content) VALUES
	('day', 0, 0, 1, 1, '%n，今天預算%b元，已經花了%m元，只剩%o元了！'),
	('day', 0, 0, 1, 2, '%n，今日預算快用完了，只剩%o元。'),
	('day', 0, 0, 1, 3, '%n，今天剩%o元，真的要停手了！'),
	('day', 0, 0, 2, 1, '%n，今天花了%m元，超過預算%b元了！'),
	('day', 0, 0, 2, 2, '%n，今日已超支%o元。'),
	('day', 0, 0, 2, 3, '%n，今天超支%o元，明天要節省！'),
	('week', 0, 0, 1, 1, '%n，本週預算%b元，只剩%o元了！'),
	('week', 0, 0, 1, 2, '%n，本週預算快用完了，只剩%o元。'),
	('week', 0, 0, 1, 3, '%n，本週剩%o元，要省一點！'),
	('week', 0, 0, 2, 1, '%n，本週花了%m元，超過預算%b元了！'),
	('week', 0, 0, 2, 2, '%n，本週已超支%o元。'),
	('week', 0, 0, 2, 3, '%n，本週超支%o元，下週要節省！'),
	('month', 0, 0, 1, 1, '%n，本月預算%b元，只剩%o元了！'),
	('month', 0, 0, 1, 2, '%n，本月預算快用完了，只剩%o元。'),
	('month', 0, 0, 1, 3, '%n，本月剩%o元，要省一點！'),
	('month', 0, 0, 2, 1, '%n，本月花了%m元，超過預算%b元了！'),
	('month', 0, 0, 2, 2, '%n，本月已超支%o元。'),
	('month', 0, 0, 2, 3, '%n，本月超支%o元，下個月要節省！');
