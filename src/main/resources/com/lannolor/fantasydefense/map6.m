# Stage 6: campaign 1, level 6.
# Format: see unnamed.MapLoader.
size 10 18
theme 15
gold 270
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
path 10 14 -3 0 0 -7
path 4 18 0 -6 3 0 0 -5
prop 0 16 34
prop 9 16 30
prop 1 9 33
prop 8 9 37
prop 5 15 35
wave 0 4 30
wave 1 4 24
wave 2 4 36
wave 0 5 30
wave 0 6 30
wave 1 6 24
wave 2 6 36
wave 0 7 30
wave 7 1 60
wave 7 1 60
