-- Search data of one map: <mapKey>.smdb (SQLite) beside <mapKey>.map in the map folder.
-- level: 0 place (city), 1 street (parent = place id), 2 house (parent = street id, name = number).
-- city: the name of the place the row lies in (a street may lie in another place than its parent).
CREATE TABLE addresses (id INTEGER PRIMARY KEY, parent INTEGER NOT NULL DEFAULT 0, level INTEGER NOT NULL,
	name TEXT NOT NULL, city TEXT NOT NULL DEFAULT '', lat REAL NOT NULL, lon REAL NOT NULL);
CREATE INDEX addresses_parent ON addresses (level, parent);
-- category: index into the string-array poi_categories. name: the default name.
CREATE TABLE pois (id INTEGER PRIMARY KEY, category INTEGER NOT NULL, name TEXT NOT NULL,
	lat REAL NOT NULL, lon REAL NOT NULL);
-- Names in other languages, lang as Locale.getLanguage() gives it (e.g. de).
CREATE TABLE poi_names (poi_id INTEGER NOT NULL, lang TEXT NOT NULL, name TEXT NOT NULL,
	PRIMARY KEY (poi_id, lang));
