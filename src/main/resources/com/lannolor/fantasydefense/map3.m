# Stage 3: campaign 1, level 3.
# Format: see unnamed.MapLoader.
size 10 18
theme 15
gold 240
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
path 10 16 -4 0 0 -3 3 0 0 -3 -3 0 0 -3
prop 1 16 30
prop 0 10 34
prop 9 11 33
prop 2 13 38
prop 7 17 36
prop 3 9 39
wave 0 3 30
wave 1 3 24
wave 2 3 36
wave 0 4 30
wave 1 5 24
wave 2 4 36
wave 0 6 30
wave 7 1 60
