CREATE SCHEMA :"SCHEMA";
CREATE TABLE :"SCHEMA".db_version (version text PRIMARY KEY);
CREATE TABLE :"SCHEMA".settings (name text PRIMARY KEY, value text NOT NULL);
INSERT INTO :"SCHEMA".settings (name, value) VALUES ('region', :'REGION'), ('api_key', :'API_KEY');
