# Survival map 1: played in the theme of the stage; the waves never end.
# Format: see unnamed.MapLoader.
size 10 18
theme 15
keep 3 7
midrow 9
row ##########
row ##########
row ##########
row ##########
row ##########
row ##########
row ##########
row ..........
row ..........
row ..........
row ..........
row ..........
row ..........
row ..........
row ..........
row ..........
row ..........
row ..........
path 8 18 0 -3 -5 0 0 -4 4 0 0 -4
path 10 13 -1 0 0 -2 -2 0 0 -4
prop 0 9 30
prop 0 9 50
prop 0 9 70
prop 9 16 31
prop 9 16 51
prop 9 16 71
prop 4 16 37
prop 4 16 57
prop 4 16 77
prop 0 17 34
prop 0 17 54
prop 0 17 74
