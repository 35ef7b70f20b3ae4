-- The common prologue (app_ini.json: prologue_01), shipped in the asset pack. Engine format: scenario.md section 4.
CREATE TABLE file(name TEXT, data BLOB);
CREATE TABLE meta(key TEXT, name TEXT);
INSERT INTO meta VALUES('startindex', 'main.adv');
INSERT INTO file VALUES('bg_school.png', readfile('art/bg_school.png'));
INSERT INTO file VALUES('ch_ren.png', readfile('art/ch_ren.png'));
INSERT INTO file VALUES('main.adv', '<WINDOW VISIBLE="TRUE" NAME="" TYPE="1">
<IMG LAYER="0" SRC="bg_school.png">
<WINDOW VISIBLE="TRUE" NAME="" TYPE="1">
The first day of the spring term.
<IMG LAYER="1" SRC="ch_ren.png" X="XC" Y="YC">
<WINDOW VISIBLE="TRUE" NAME="Ren" TYPE="1">
Hi, you must be <KEYWORD KEYWORD="FIRST_NAME">.
I am Ren. Nice to meet you.
<WINDOW VISIBLE="TRUE" NAME="" TYPE="1">
And so the story begins.');
