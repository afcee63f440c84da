-- The plug-in's database and user, and the tests' own database.
CREATE DATABASE IF NOT EXISTS starocean;
CREATE DATABASE IF NOT EXISTS starocean_test;
CREATE USER IF NOT EXISTS 'starocean'@'localhost' IDENTIFIED BY 'starocean';
GRANT ALL ON starocean.* TO 'starocean'@'localhost';
GRANT ALL ON starocean_test.* TO 'starocean'@'localhost';
