# Stage 2: campaign 1, level 2.
# Format: see unnamed.MapLoader.
size 10 18
theme 15
gold 230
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
path 3 18 0 -3 5 0 0 -3 -3 0 0 -2 2 0 0 -3
prop 0 9 34
prop 9 12 31
prop 8 16 37
prop 0 15 35
prop 5 16 32
prop 9 9 30
wave 0 3 30
wave 1 3 24
wave 0 4 30
wave 1 4 24
wave 0 5 30
wave 1 5 24
wave 7 1 60
