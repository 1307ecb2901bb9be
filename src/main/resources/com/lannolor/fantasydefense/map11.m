# Stage 11: campaign 2, level 4.
# Format: see unnamed.MapLoader.
size 11 18
theme 16
gold 310
keep 3 7
midrow 9
row ###########
row ###########
row ###########
row ###########
row ###########
row ###########
row ###########
row ...........
row ...........
row ...........
row ...........
row ...........
row ...........
row ...........
row ...........
row ...........
row ...........
row ...........
path 1 18 0 -2 5 0 0 -3 -3 0 0 -3 4 0 0 -3
path 11 17 -2 0 0 -7 -2 0 0 -3
prop 3 17 51
prop 10 10 50
prop 0 10 57
prop 4 11 56
prop 10 13 52
wave 0 3 30
wave 1 3 24
wave 3 3 36
wave 4 2 24
wave 0 5 30
wave 1 5 24
wave 3 5 36
wave 4 2 24
wave 8 1 60
