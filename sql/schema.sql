-- Database and shared tables of the server; each device's own table is created at its login.
CREATE DATABASE IF NOT EXISTS raw;
USE raw;

CREATE TABLE IF NOT EXISTS list_last (
  id_boitier varchar(64) NOT NULL PRIMARY KEY,
  last_trame text
);

CREATE TABLE IF NOT EXISTS allarchive (
  id_boitier varchar(64),
  gprmc text
);

CREATE TABLE IF NOT EXISTS `out` (
  id int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  id_boitier varchar(64),
  `out` text
);

CREATE TABLE IF NOT EXISTS outbuffred (
  id int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  id_boitier varchar(64),
  `out` text
);

CREATE TABLE IF NOT EXISTS gon (
  id_boitier varchar(64),
  version varchar(64),
  icc varchar(64)
);

CREATE TABLE IF NOT EXISTS alert (
  id_boitier varchar(64),
  alert text
);

-- columns in the order REPLACE INTO puces fills them
CREATE TABLE IF NOT EXISTS puces (
  id_boitier varchar(64) NOT NULL PRIMARY KEY,
  num_puce varchar(64),
  imsi varchar(64),
  info varchar(64)
);
