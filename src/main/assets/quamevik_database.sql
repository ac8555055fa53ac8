-- Schema of quamevik_database.sqlite (the asset that DOQueriesLibrary copies): the tables and
-- columns that the DAO classes use, no rows. Rebuild: sqlite3 quamevik_database.sqlite < quamevik_database.sql
CREATE TABLE spots (id_spot INTEGER PRIMARY KEY, nom TEXT, message TEXT, latitude REAL, longitude REAL, visible INTEGER, datemax TEXT, id_type_spot INTEGER, id_sous_type_spot INTEGER, note INTEGER, partager INTEGER, date_creation TEXT, likes INTEGER, comments INTEGER);
CREATE TABLE spots_image (id_image INTEGER PRIMARY KEY, spot_id INTEGER, path TEXT);
CREATE TABLE spots_wait (id_tmp INTEGER PRIMARY KEY AUTOINCREMENT, nom TEXT, message TEXT, latitude REAL, longitude REAL, visible INTEGER, note INTEGER, id_type_spot INTEGER, id_sous_type INTEGER, partager INTEGER, nb_photos INTEGER, validite INTEGER);
CREATE TABLE positions (id_bateau INTEGER, latitude REAL, longitude REAL, speed REAL, cap REAL, date TEXT);
CREATE TABLE ASI (MMSI TEXT PRIMARY KEY, TIME TEXT, LONGITUDE REAL, LATITUDE REAL, COG REAL, SOG REAL, HEADING REAL, ROT REAL, NAVSTAT TEXT, IMO TEXT, NAME TEXT, CALLSIGN TEXT, TYPE TEXT, A REAL, B REAL, C REAL, D REAL, DRAUGHT REAL, DEST TEXT, ETA TEXT);
CREATE TABLE shom (id_shom INTEGER PRIMARY KEY, nom TEXT, date TEXT, latitude1 REAL, latitude2 REAL, latitude3 REAL, latitude4 REAL, latitude5 REAL, longitude1 REAL, longitude2 REAL, longitude3 REAL, longitude4 REAL, longitude5 REAL);
