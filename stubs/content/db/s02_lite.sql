-- Scenario s02, lite version (served by scenario/download/ until purchased). Engine format: scenario.md section 4.
CREATE TABLE file(name TEXT, data BLOB);
CREATE TABLE meta(key TEXT, name TEXT);
INSERT INTO meta VALUES('startindex', 'main.adv');
INSERT INTO file VALUES('bg_library.png', readfile('art/bg_library.png'));
INSERT INTO file VALUES('main.adv', '<CHAPTER NO="1">
<WINDOW VISIBLE="TRUE" NAME="" TYPE="1">
<IMG LAYER="0" SRC="bg_library.png">
<WINDOW VISIBLE="TRUE" NAME="Kai" TYPE="1">
It is raining again, <KEYWORD KEYWORD="FIRST_NAME">.
<WINDOW VISIBLE="TRUE" NAME="" TYPE="1">
The rest of this story is in the full version.
<CLEARINFO>
<CHAPTER_END>');
