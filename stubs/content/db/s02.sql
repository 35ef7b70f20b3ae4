-- Scenario s02 (spin-off of c02), full version (served by scenario/download/ once purchased). Engine format: scenario.md section 4.
CREATE TABLE file(name TEXT, data BLOB);
CREATE TABLE meta(key TEXT, name TEXT);
INSERT INTO meta VALUES('startindex', 'main.adv');
INSERT INTO file VALUES('bg_library.png', readfile('art/bg_library.png'));
INSERT INTO file VALUES('ch_kai.png', readfile('art/ch_kai.png'));
INSERT INTO file VALUES('main.adv', '<CHAPTER NO="1">
<WINDOW VISIBLE="TRUE" NAME="" TYPE="1">
<IMG LAYER="0" SRC="bg_library.png">
<IMG LAYER="1" SRC="ch_kai.png" X="XC" Y="YC">
<WINDOW VISIBLE="TRUE" NAME="Kai" TYPE="1">
It is raining again, <KEYWORD KEYWORD="FIRST_NAME">.
Shall we read until it stops?
<WINDOW VISIBLE="TRUE" NAME="" TYPE="1">
The rain went on until evening.
<CLEARINFO>
<CHAPTER_END>');
