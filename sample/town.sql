-- Search data of town.osm (for src/main/sql/smdb.sql). Orchard Way belongs to Alderby's list
-- but lies in Brookfield. Church Lane has no houses.
INSERT INTO addresses VALUES (1, 0, 0, 'Alderby', 'Alderby', 47.4995, 9.9960);
INSERT INTO addresses VALUES (2, 0, 0, 'Brookfield', 'Brookfield', 47.5030, 10.0050);
INSERT INTO addresses VALUES (10, 1, 1, 'Mill Road', 'Alderby', 47.4990, 9.9970);
INSERT INTO addresses VALUES (11, 1, 1, 'Church Lane', 'Alderby', 47.5005, 10.0000);
INSERT INTO addresses VALUES (12, 1, 1, 'Orchard Way', 'Brookfield', 47.5010, 10.0060);
INSERT INTO addresses VALUES (13, 2, 1, 'Station Street', 'Brookfield', 47.5020, 10.0030);
INSERT INTO addresses VALUES (20, 10, 2, '1', 'Alderby', 47.4992, 9.9945);
INSERT INTO addresses VALUES (21, 10, 2, '3', 'Alderby', 47.4992, 9.9955);
INSERT INTO addresses VALUES (22, 10, 2, '12', 'Alderby', 47.4988, 9.9985);
INSERT INTO addresses VALUES (23, 13, 2, '2', 'Brookfield', 47.5022, 10.0030);
INSERT INTO addresses VALUES (24, 12, 2, '7', 'Brookfield', 47.5010, 10.0062);
INSERT INTO pois VALUES (1, 0, 'Corner Cafe', 47.4992, 9.9998);
INSERT INTO pois VALUES (2, 0, 'Brook Cafe', 47.5022, 10.0050);
INSERT INTO pois VALUES (3, 1, 'Alderby Pharmacy', 47.4988, 9.9960);
INSERT INTO poi_names VALUES (1, 'de', 'Eckcafe');
INSERT INTO poi_names VALUES (3, 'de', 'Apotheke Alderby');
