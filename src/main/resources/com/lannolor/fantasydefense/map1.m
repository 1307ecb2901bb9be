# Stage 1: campaign 1, level 1.
# Format: see unnamed.MapLoader.
size 10 18
theme 15
gold 220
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
path 8 18 0 -4 -4 0 0 -3 3 0 0 -4
prop 0 9 34
prop 9 12 31
prop 1 16 37
prop 5 15 38
prop 9 16 30
wave 0 3 30
wave 1 3 24
wave 0 4 30
wave 1 4 24
wave 0 5 30
wave 1 5 24
wave 7 1 60
