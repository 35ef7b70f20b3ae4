-- Photo album p01 (served by photo/download/ once purchased): table album(name, data), read by DatabaseStillManager.
CREATE TABLE album(name TEXT, data BLOB);
INSERT INTO album VALUES('al_p01_01.png', readfile('art/al_p01_01.png'));
INSERT INTO album VALUES('al_p01_02.png', readfile('art/al_p01_02.png'));
